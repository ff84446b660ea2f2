package com.dou361.ijkplayer.bean;

/**
 * Stand-in for ijkplayer's play source bean (ijkplayer is not served): the source's url, as
 * MyPlayerView uses it.
 */
public class VideoijkBean {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
