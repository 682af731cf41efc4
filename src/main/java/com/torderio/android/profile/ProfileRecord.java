/*
 * Holds one user's profile values as plain mutable fields with no checks, so each field stays
 * null, or zero for level, until it is set. Token, username, avatar URL, nickname and email can be
 * both read and written from outside. Phone and level have public setters but private getters, and
 * ids can be reached only inside the class.
 */
package com.torderio.android.profile;

public final class ProfileRecord {

    private String token;
    private String username;
    private String avatarUrl;

    private String nickname;
    private String email;
    private String phone;
    private int level;

    /**
     * Starts null and holds whatever array is passed in.
     */
    private int[] ids;

    public final String getToken() {
        return token;
    }

    public final void setToken(final String token) {
        this.token = token;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(final String username) {
        this.username = username;
    }

    public final String getAvatarUrl() {
        return avatarUrl;
    }

    public final void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public final String getEmail() {
        return email;
    }

    public final void setEmail(final String email) {
        this.email = email;
    }

    private String getPhone() {
        return phone;
    }

    public final void setPhone(final String phone) {
        this.phone = phone;
    }

    private int getLevel() {
        return level;
    }

    public final void setLevel(final int level) {
        this.level = level;
    }

    private int[] getIds() {
        return ids;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later changes to that array show
     * through here.
     */
    private void setIds(final int[] ids) {
        this.ids = ids;
    }

}
