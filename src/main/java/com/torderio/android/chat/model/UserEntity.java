package com.torderio.android.chat.model;

/** A member of a cached topic; topicId is the topic's numeric row id. */
public class UserEntity {
    Long id;
    String userId, aliasId, displayName, avatar, role;
    int level;
    long topicId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAliasId() { return aliasId; }
    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public long getTopicId() { return topicId; }
    public void setTopicId(long topicId) { this.topicId = topicId; }
}
