/*
 * Static smart-home identifiers shared across the app; only subAppId is set, at class load.
 */
package com.obroro.doorbell.utils;

public class SmartHomeInfo {
    public static String deviceId;    //设备ID 从设备获取
    public static String subAppId;    //配置ID
    public static String accessId; //设备收到的信息accessId

    static{
        subAppId = "YOUR_SUB_APP_ID";
    }
}
