package com.torderio.android.chat.model;

public class VoiceMessage extends Message {
    private String attachmentId, url;
    private long length;

    public String getAttachmentId() { return attachmentId; }
    public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public long getLength() { return length; }
    public void setLength(long length) { this.length = length; }
}
