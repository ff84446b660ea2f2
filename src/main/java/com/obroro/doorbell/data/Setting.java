/*
 * Plain settings bean holding a device name, a location, a duration and four int flags. It offers
 * an empty constructor for filling the fields through setters, and a full constructor. The setters
 * only assign their values, with no checks or conversion, so any range rules for the flags and the
 * duration are enforced elsewhere. Every getter returns the stored field unchanged.
 */
package com.obroro.doorbell.data;

public class Setting {
    /**
     * name
     */
    private String name;
    /**
     * location
     */
    private String location;
    /**
     * 铁甲巡警
     */
    private int isPolice;
    /**
     * 低电量不上报画面
     */
    private int lowBattery;
    /**
     * 布防
     */
    private int isDetect;
    /**
     * 留门
     */
    private int isStay;
    /**
     * 留门时长
     */
    private int duration;


    public Setting() {
    }

    /**
     * The argument order is the same as the field order, so callers passing positional ints must
     * keep these four flags and the duration in this sequence.
     */
    public Setting(String name, String location, int isPolice, int lowBattery, int isDetect, int isStay, int duration) {
        this.name = name;
        this.location = location;
        this.isPolice = isPolice;
        this.lowBattery = lowBattery;
        this.isDetect = isDetect;
        this.isStay = isStay;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getIsPolice() {
        return isPolice;
    }

    public void setIsPolice(int isPolice) {
        this.isPolice = isPolice;
    }

    public int getLowBattery() {
        return lowBattery;
    }

    public void setLowBattery(int lowBattery) {
        this.lowBattery = lowBattery;
    }

    public int getIsDetect() {
        return isDetect;
    }

    public void setIsDetect(int isDetect) {
        this.isDetect = isDetect;
    }

    public int getIsStay() {
        return isStay;
    }

    public void setIsStay(int isStay) {
        this.isStay = isStay;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
