package com.tapsdk.tapad.model.entities;

public class CloseButtonInfo {
    /**
     * 0 puts the close button on the right, other values on the left.
     */
    public int position;
}
