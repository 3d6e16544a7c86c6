package com.tapsdk.tapad.model.entities;

public class LogoInfo {
    /**
     * 1 shows the logo image.
     */
    public int logoStatus;
    public String logoTitle;
}
