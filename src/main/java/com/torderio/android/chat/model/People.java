/*
 * Holds a chat participant's user id, alias id, name, avatar and two int values, level and vip.
 * Setters assign without checks; vip has only a getter, and nothing in this class assigns it.
 */
package com.torderio.android.chat.model;

public class People {
    private String userId, aliasId, name, avatar;
    private int level, vip;

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getAliasId() { return aliasId; }
    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getVip() { return vip; }
}
