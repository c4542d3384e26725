/*
 * Replaces the photo model of EasyPhotos (served only on JitPack, not here): one captured or chosen
 * image or video file, as the camera result parser builds it and the media APIs read it.
 */
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.models.album.entity;

public class Photo {

    public String name;
    public String path;
    /** Last-modified time in seconds. */
    public long time;
    public int width;
    public int height;
    /** File size in bytes. */
    public long size;
    public String hash;
    /** MIME type, e.g. "image/jpeg" or "video/mp4". */
    public String type;

    public Photo(String name, String path, long time, int width, int height, long size, String hash, String type) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.width = width;
        this.height = height;
        this.size = size;
        this.hash = hash;
        this.type = type;
    }
}
