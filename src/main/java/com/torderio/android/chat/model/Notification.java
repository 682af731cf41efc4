/*
 * Groups a topic's pending notification lines; NotificationDao stores only id and topicId, and
 * messages is filled separately through the package-private setMessages.
 */
package com.torderio.android.chat.model;

import java.util.List;

/** The pending notification of a topic; its id is the id shown to the NotificationManager. */
public class Notification {
    Long id;
    String topicId;
    private List<NotificationMessage> messages;

    public Long getId() { return id; }
    public String getTopicId() { return topicId; }
    public List<NotificationMessage> getMessages() { return messages; }
    void setMessages(List<NotificationMessage> messages) { this.messages = messages; }
}
