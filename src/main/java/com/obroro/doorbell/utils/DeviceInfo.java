/*
 * Shared static device and account values read by the network helpers. The server address comes
 * from the doorbell.server system property, with a fixed fallback.
 */
package com.obroro.doorbell.utils;

public class DeviceInfo {
    public static String deviceId;
    public static String phoneNum;
    public static String pushAudioPath = "";
    public static String deviceVersion;
    public static String deviceModel;
    public static int isUpgrading;
    public static boolean isPlugin;
    public static String serverIp;
    static {
        serverIp = System.getProperty("doorbell.server", "203.0.113.10");
    }
}
