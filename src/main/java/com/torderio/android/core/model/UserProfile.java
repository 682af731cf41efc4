/*
 * A mutable holder for one player, filled through setters and read through getters. Nothing is
 * checked, so an unset string reads null, an unset count reads 0 and an unset flag reads false.
 */
package com.torderio.android.core.model;

/**
 * One player: the signed-in user on the home screen or a row of the player lists. The full name is
 * written as setFullname or setFullName and read as getName or getDisplayName, the avatar is read
 * as getAvatar or getAvatarUrl, and totalFollower is read as getFollowerCount. Nothing sets level,
 * relationStatus or followRestriction, so they read 0 and null.
 */
public final class UserProfile {

    /**
     * aliasNum, useAlias and defaultAlias are stored with no getter. userId, aliasId, fullName and
     * avatar can be read back.
     */
    private String userId, aliasId, aliasNum, fullName, avatar, useAlias, defaultAlias;
    private String relationStatus, followRestriction;
    /**
     * followed can be read through isFollowed, but followedMe has only a setter.
     */
    private boolean followed, followedMe;
    /**
     * vipLevel and level are separate fields, so getVipLevel never returns what setLevel wrote,
     * nor the reverse.
     */
    private int totalFollower, vipLevel, level;

    public void setUserId(String userId) { this.userId = userId; }
    public String getUserId() { return userId; }

    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public String getAliasId() { return aliasId; }

    public void setAliasNum(String aliasNum) { this.aliasNum = aliasNum; }

    /**
     * Both spellings write the same field, so whichever runs last wins.
     */
    public void setFullName(String fullName) { this.fullName = fullName; }
    public void setFullname(String fullName) { this.fullName = fullName; }
    public String getName() { return fullName; }
    public String getDisplayName() { return fullName; }

    public void setAvatar(String avatar) { this.avatar = avatar; }
    public String getAvatar() { return avatar; }
    public String getAvatarUrl() { return avatar; }

    public void setUseAlias(String useAlias) { this.useAlias = useAlias; }
    public void setDefaultAlias(String defaultAlias) { this.defaultAlias = defaultAlias; }

    public void setFollowed(boolean followed) { this.followed = followed; }
    public boolean isFollowed() { return followed; }
    public void setFollowedMe(boolean followedMe) { this.followedMe = followedMe; }

    public void setTotalFollower(int totalFollower) { this.totalFollower = totalFollower; }
    public int getFollowerCount() { return totalFollower; }

    public void setVipLevel(int vipLevel) { this.vipLevel = vipLevel; }
    public int getVipLevel() { return vipLevel; }
    public void setLevel(int level) { this.level = level; }
    public int getLevel() { return level; }

    /**
     * No method of this class writes these two fields, so they always read null.
     */
    public String getRelationStatus() { return relationStatus; }
    public String getFollowRestriction() { return followRestriction; }
}
