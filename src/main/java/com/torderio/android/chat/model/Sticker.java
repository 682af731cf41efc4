/*
 * One sticker by string id and image URL, with a boxed row id that stays null until stored and a
 * primitive stickerPackId that defaults to 0.
 */
package com.torderio.android.chat.model;

/** stickerPackId is the numeric row id of its StickerPack. */
public class Sticker {
    Long id;
    String stickerId, stickerUrl;
    long stickerPackId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getStickerId() { return stickerId; }
    public void setStickerId(String stickerId) { this.stickerId = stickerId; }
    public String getStickerUrl() { return stickerUrl; }
    public void setStickerUrl(String stickerUrl) { this.stickerUrl = stickerUrl; }
    public long getStickerPackId() { return stickerPackId; }
    public void setStickerPackId(long stickerPackId) { this.stickerPackId = stickerPackId; }
}
