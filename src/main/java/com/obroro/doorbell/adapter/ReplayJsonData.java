/*
 * Holds one replay/history record passed to HistoryAdapter. All fields are fixed at construction
 * and exposed through getters, except the public checkBox flag, which the adapter reads to tick
 * the row and which callers may change. The type is kept as a string that the adapter parses into
 * a label index.
 */
package com.obroro.doorbell.adapter;

public class ReplayJsonData {
    private int id;
    private String name;
    private String type;
    private String deviceId;
    private int fileId;
    private String filePath;
    private String imgUrl;
    private String createTime;
    /**
     * Starts unticked; the only mutable state in the record.
     */
    public boolean checkBox = false;
    public ReplayJsonData(int id, String name, String type, String deviceId, int fileId, String filePath, String imgUrl, String createTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.deviceId = deviceId;
        this.fileId = fileId;
        this.filePath = filePath;
        this.imgUrl = imgUrl;
        this.createTime = createTime;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getFileId() {
        return fileId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getCreateTime() {
        return createTime;
    }
}
