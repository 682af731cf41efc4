/*
 * A mutable holder for one photo; of its values only url and path have getters.
 */
package com.torderio.android.core.model;

/**
 * One photo of the online photo list. path is for a photo on the device and nothing sets it.
 */
public final class Photo {

    private String photoId, type, thumb, url, path;

    /**
     * photoId, type and thumb are write-only in this class.
     */
    public void setPhotoId(String photoId) { this.photoId = photoId; }
    public void setType(String type) { this.type = type; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public void setUrl(String url) { this.url = url; }
    public String getUrl() { return url; }
    public String getPath() { return path; }
}
