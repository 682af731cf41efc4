/*
 * A mutable holder for one clan. Parsers fill it through the setters and screens read it back
 * through the getters. Nothing is checked or defaulted, so unset strings read null and unset
 * counts read 0.
 */
package com.torderio.android.core.model;

/**
 * One clan as the clan lists show it. The screens read some values under other names than the
 * parsers write them: name is also getClanName, image is getAvatar and getAvatarUrl, totalMember is
 * getMemberCount and level is getVipLevel.
 */
public final class Clan {

    private String clanId, name, image, cover, status, memberStatus, role, timestamp, creatorId;
    private int totalMember, level, totalPost, totalComment, totalTip;

    /**
     * clanId is the one value with a getter of the same name.
     */
    public void setClanId(String clanId) { this.clanId = clanId; }
    public String getClanId() { return clanId; }

    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public String getClanName() { return name; }

    public void setImage(String image) { this.image = image; }
    public String getAvatar() { return image; }
    public String getAvatarUrl() { return image; }

    /**
     * cover, timestamp and creatorId can be stored, but no getter in this class returns them.
     */
    public void setCover(String cover) { this.cover = cover; }

    /**
     * status, memberStatus and role are kept as the raw strings the parser wrote; nothing here
     * compares or converts them.
     */
    public void setStatus(String status) { this.status = status; }
    public String getStatus() { return status; }

    public void setMemberStatus(String memberStatus) { this.memberStatus = memberStatus; }
    public String getMemberStatus() { return memberStatus; }

    public void setRole(String role) { this.role = role; }
    public String getRole() { return role; }

    public void setTimestamp(String timestamp) { this.timestamp = timestamp; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }

    /**
     * Only getMemberCount returns this count.
     */
    public void setTotalMember(int totalMember) { this.totalMember = totalMember; }
    public int getMemberCount() { return totalMember; }

    public void setLevel(int level) { this.level = level; }
    public int getVipLevel() { return level; }

    /**
     * The post, comment and tip totals are write-only here: no getter returns them.
     */
    public void setTotalPost(int totalPost) { this.totalPost = totalPost; }
    public void setTotalComment(int totalComment) { this.totalComment = totalComment; }
    public void setTotalTip(int totalTip) { this.totalTip = totalTip; }
}
