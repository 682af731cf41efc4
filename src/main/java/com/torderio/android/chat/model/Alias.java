/*
 * Plain holder for an alias's id, display name and avatar, with a getter and setter for each and
 * no checks.
 */
package com.torderio.android.chat.model;

public class Alias {
    private String aliasId, aliasName, avatar;

    public String getAliasId() { return aliasId; }
    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public String getAliasName() { return aliasName; }
    public void setAliasName(String aliasName) { this.aliasName = aliasName; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
