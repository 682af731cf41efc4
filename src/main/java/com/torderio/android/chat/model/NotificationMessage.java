/*
 * One stored line of text; notificationId is a primitive long, so a line created without setting
 * it points at 0, which no AUTOINCREMENT row id uses.
 */
package com.torderio.android.chat.model;

/** One line of a topic's notification; notificationId is the Notification's id. */
public class NotificationMessage {
    Long id;
    String message;
    long notificationId;

    public Long getId() { return id; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public long getNotificationId() { return notificationId; }
    public void setNotificationId(long notificationId) { this.notificationId = notificationId; }
}
