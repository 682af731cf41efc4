/*
 * A Message carrying only a sticker id; the no-argument constructor leaves it null until
 * setStickerId is called.
 */
package com.torderio.android.chat.model;

public class StickerMessage extends Message {
    private String stickerId;

    public StickerMessage() {}
    public StickerMessage(String stickerId) { this.stickerId = stickerId; }

    public String getStickerId() { return stickerId; }
    public void setStickerId(String stickerId) { this.stickerId = stickerId; }
}
