package com.tapsdk.tapad.model.entities;

public class VideoInfo {
    public String videoUrl;
    /**
     * Seconds since the epoch after which videoUrl is no longer valid; -1 never expires.
     */
    public long urlExpires;
    public ImageInfo cover;
}
