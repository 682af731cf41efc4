/*
 * Stored form of a chat message that flattens every message kind into one row: text and textColor,
 * attachment fields with width, height and length, and stickerId. MessageEntityDao reads and
 * writes the package-private fields directly, while the getters and setters serve other code.
 */
package com.torderio.android.chat.model;

/** A stored chat message; topicId is the numeric row id of its TopicEntity. */
public class MessageEntity {
    /**
     * Boxed so it is null until MessageEntityDao writes back the rowid after insert.
     */
    Long id;
    /**
     * timestamp is a String stored as TEXT, so ordering by it in SQL compares characters, not
     * numbers.
     */
    String messageId, type, text, textColor, fromUserId, fromAliasId, fromUserName, timestamp,
            attachmentId, attachmentUrl, attachmentThumb, stickerId;
    /**
     * Primitives default to 0, so an entity saved without setting them stores 0 in the NOT NULL
     * columns.
     */
    int status, width, height;
    /**
     * topicId is a primitive long, so a message never attached to a topic stores 0 rather than
     * NULL; length is a long, while width and height are ints.
     */
    long length, topicId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
    public String getFromUserId() { return fromUserId; }
    public void setFromUserId(String fromUserId) { this.fromUserId = fromUserId; }
    public String getFromAliasId() { return fromAliasId; }
    public void setFromAliasId(String fromAliasId) { this.fromAliasId = fromAliasId; }
    public String getFromUserName() { return fromUserName; }
    public void setFromUserName(String fromUserName) { this.fromUserName = fromUserName; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public String getAttachmentId() { return attachmentId; }
    public void setAttachmentId(String attachmentId) { this.attachmentId = attachmentId; }
    public String getAttachmentUrl() { return attachmentUrl; }
    public void setAttachmentUrl(String attachmentUrl) { this.attachmentUrl = attachmentUrl; }
    public String getAttachmentThumb() { return attachmentThumb; }
    public void setAttachmentThumb(String attachmentThumb) { this.attachmentThumb = attachmentThumb; }
    public String getStickerId() { return stickerId; }
    public void setStickerId(String stickerId) { this.stickerId = stickerId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getLength() { return length; }
    public void setLength(long length) { this.length = length; }
    public long getTopicId() { return topicId; }
    public void setTopicId(long topicId) { this.topicId = topicId; }
}
