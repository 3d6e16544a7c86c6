/*
 * One image of an ad's material: its URL and stated size.
 */
package com.tapsdk.tapad.model.entities;

public class ImageInfo {
    public String imageUrl;
    public int width;
    public int height;
}
