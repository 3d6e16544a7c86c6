package com.tapsdk.tapad.model.entities;

import java.util.List;

public class MaterialInfo {
    /**
     * For interstitials, 1 is a graphic card and 2 a video.
     */
    public int materialType;
    public String title;
    public String description;
    public String iconUrl;
    public String packageName;
    public List<ImageInfo> imageInfoList;
    public VideoInfo videoInfo;
}
