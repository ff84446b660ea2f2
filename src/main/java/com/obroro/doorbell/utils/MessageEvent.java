/*
 * An immutable pair of an int type and a text message. The int overload stores its number as a
 * decimal string, so 42 becomes "42".
 */
package com.obroro.doorbell.utils;

/**
 * An EventBus event made from a socket message: its type and its payload as text.
 */
public class MessageEvent {
    public final int type;
    public final String message;

    public MessageEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public MessageEvent(int type, int message) {
        this(type, String.valueOf(message));
    }
}
