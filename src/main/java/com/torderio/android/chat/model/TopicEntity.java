/*
 * Holds one chat topic's identity, display data, publish and subscribe paths, the creator, game
 * and alias details shown with it, and a notification flag. The package-private fields are the
 * ones kept with the topic, while the private ones exist only in memory. Setters assign without
 * checks, so nulls pass straight through.
 */
package com.torderio.android.chat.model;

/** A cached chat topic. subType, qos, unread, time and lastMessage are not stored. */
public class TopicEntity {
    /**
     * Boxed so an unsaved topic has a null id; messages point to a topic through this number
     * rather than through the string topicId.
     */
    Long id;
    /**
     * Every String here starts null and getters return it unchanged, so callers must handle
     * missing names, images and paths.
     */
    String topicId, name, image, type, pathPub, pathSub, creatorId, creatorName, creatorAvatar,
            gameId, gameName, gameIcon, gamePackageName, aliasId, aliasName, aliasAvatar;
    /**
     * notification defaults to false; its getter is named getNotification rather than
     * isNotification.
     */
    boolean notification;
    /**
     * time and lastMessage are Strings that are never parsed here, so their format is whatever the
     * caller supplies.
     */
    private String subType, time, lastMessage;
    /**
     * qos defaults to 0 and is not range-checked; setQos accepts any int.
     */
    private int qos;
    /**
     * unread starts false on every new instance, so it has to be set again after each load.
     */
    private boolean unread;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTopicId() { return topicId; }
    public void setTopicId(String topicId) { this.topicId = topicId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPathPub() { return pathPub; }
    public void setPathPub(String pathPub) { this.pathPub = pathPub; }
    public String getPathSub() { return pathSub; }
    public void setPathSub(String pathSub) { this.pathSub = pathSub; }
    public String getCreatorId() { return creatorId; }
    public void setCreatorId(String creatorId) { this.creatorId = creatorId; }
    public String getCreatorName() { return creatorName; }
    public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
    public String getCreatorAvatar() { return creatorAvatar; }
    public void setCreatorAvatar(String creatorAvatar) { this.creatorAvatar = creatorAvatar; }
    public String getGameId() { return gameId; }
    public void setGameId(String gameId) { this.gameId = gameId; }
    public String getGameName() { return gameName; }
    public void setGameName(String gameName) { this.gameName = gameName; }
    public String getGameIcon() { return gameIcon; }
    public void setGameIcon(String gameIcon) { this.gameIcon = gameIcon; }
    public String getGamePackageName() { return gamePackageName; }
    public void setGamePackageName(String gamePackageName) { this.gamePackageName = gamePackageName; }
    public String getAliasId() { return aliasId; }
    public void setAliasId(String aliasId) { this.aliasId = aliasId; }
    public String getAliasName() { return aliasName; }
    public void setAliasName(String aliasName) { this.aliasName = aliasName; }
    public String getAliasAvatar() { return aliasAvatar; }
    public void setAliasAvatar(String aliasAvatar) { this.aliasAvatar = aliasAvatar; }
    public boolean getNotification() { return notification; }
    public void setNotification(boolean notification) { this.notification = notification; }
    public String getSubType() { return subType; }
    public void setSubType(String subType) { this.subType = subType; }
    public int getQos() { return qos; }
    public void setQos(int qos) { this.qos = qos; }
    public boolean getUnread() { return unread; }
    public void setUnread(boolean unread) { this.unread = unread; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
}
