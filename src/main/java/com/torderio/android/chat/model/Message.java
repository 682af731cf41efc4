/*
 * Holds a chat message's sender, type, timestamp and status for display, and subclasses add the
 * content. Equality and hashing use only messageId, so a HashSet or a list contains check finds a
 * message by its id whatever its other fields hold.
 */
package com.torderio.android.chat.model;

/**
 * A chat message as shown in the conversation; status 0 sent, 1 sending, 2 failed. Two messages
 * with the same message id are equal, so one delivered twice is recognised.
 */
public class Message {
    private String messageId, type, timestamp, fromUserId, fromAliasId, fromUserName, fromUserAvatar;
    private int status;

    public String getMessageId() { return messageId; }
    public void setMessageId(String messageId) { this.messageId = messageId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTimestamp() { return timestamp; }
    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getFromUserId() { return fromUserId; }
    public void setFromUserId(String fromUserId) { this.fromUserId = fromUserId; }
    public String getFromAliasId() { return fromAliasId; }
    public void setFromAliasId(String fromAliasId) { this.fromAliasId = fromAliasId; }
    public String getFromUserName() { return fromUserName; }
    public void setFromUserName(String fromUserName) { this.fromUserName = fromUserName; }
    public void setFromUserAvatar(String fromUserAvatar) { this.fromUserAvatar = fromUserAvatar; }

    /**
     * With a null messageId a message equals only itself, and because instanceof checks only
     * Message, a TextMessage and a StickerMessage with the same id are equal.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || messageId != null && o instanceof Message && messageId.equals(((Message) o).messageId);
    }

    /**
     * Kept consistent with equals: the same id gives the same hash, and a message without an id
     * falls back to its identity hash.
     */
    @Override
    public int hashCode() { return messageId == null ? System.identityHashCode(this) : messageId.hashCode(); }
}
