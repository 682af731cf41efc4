/*
 * Message subclass for a picture. It holds remote fields (attachmentId, thumb, url), local ones
 * (localPath, localBitmap), and a width and height, all set and read through plain accessors with
 * no checks.
 */
package com.torderio.android.chat.model;

import android.graphics.Bitmap;

public class ImageMessage extends Message {
    private String attachmentId, thumb, url, localPath;
    /**
     * Both stay 0 until set.
     */
    private int width, height;
    private Bitmap localBitmap;

    public String getAttachmentId() { return attachmentId; }
    public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public String getThumb() { return thumb; }
    public void setThumb(String thumb) { this.thumb = thumb; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
    public Bitmap getLocalBitmap() { return localBitmap; }
    public void setLocalBitmap(Bitmap localBitmap) { this.localBitmap = localBitmap; }
}
