/*
 * Immutable record of a device event message. The constructor also turns the numeric event type
 * into a display label taken from the application's string resources, so MyApplication's context
 * must be available when a Message is built. Codes 1, 2, 4 and 8 each get their own label, and any
 * other value falls back to the same label as 1.
 */
package com.obroro.doorbell.data;

import com.obroro.doorbell.R;
import com.obroro.doorbell.application.MyApplication;

public class Message {
    private final String messageEventTypeStr;
    private final String createTime;
    private final String deviceSerialId;
    private final int id;
    private final int messageEventType;
    private final String sendTime;
    private final String updateTime;
    public Message(String createTime, String deviceSerialId, int id, int messageEventType,
                   String sendTime, String updateTime) {
        this.createTime = createTime;
        this.deviceSerialId = deviceSerialId;
        this.id = id;
        this.messageEventType = messageEventType;
        this.sendTime = sendTime;
        this.updateTime = updateTime;
        // Each code is compared for equality, not as bits, so a combined value such as 3 matches
        // no branch and takes the fallback label.
        if (1 == messageEventType) {
            messageEventTypeStr = MyApplication.getContext().getString(R.string.door_stay);
        } else if (2 == messageEventType) {
            messageEventTypeStr = MyApplication.getContext().getString(R.string.doorbell_click);
        } else if (4 == messageEventType) {
            messageEventTypeStr = MyApplication.getContext().getString(R.string.low_power);
        } else if (8 == messageEventType) {
            messageEventTypeStr = MyApplication.getContext().getString(R.string.demolition_alert);
        } else {
            messageEventTypeStr = MyApplication.getContext().getString(R.string.door_stay);
        }
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDeviceSerialId() {
        return deviceSerialId;
    }

    public int getId() {
        return id;
    }

    public int getMessageEventType() {
        return messageEventType;
    }

    public String getSendTime() {
        return sendTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getMessageEventTypeStr() {
        return messageEventTypeStr;
    }
}
