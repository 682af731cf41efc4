/*
 * Posts system notifications through a NotificationManager that the constructor looks up once and
 * every method reuses. The public entry point, showMessages, builds one inbox-style notification
 * for a conversation: each message becomes its own line, the newest one is the collapsed text and
 * the message count is the badge number. The upload methods share a pair of fixed ids, and the
 * completion call cancels the progress notification first. showNotification uses the current clock
 * as its id, so separate calls stack rather than replace each other.
 */
package com.torderio.android.chat.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public final class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;

    /**
     * The constructor is package-private, so only code in this package can create a helper.
     */
    NotificationHelper(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showUploadProgress(String message, int max, int progress,
                                    int messageId) {
        Notification.Builder nb = new Notification.Builder(context).setContentTitle(message)
                .setContentText(String.format("Uploading %d of %d", max, progress))
                .setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true);

        // The fixed id 69 makes each progress call overwrite the previous progress notification
        // instead of adding a new one.
        notificationManager.notify(69, nb.build());
    }

    private void showUploadComplete(String message) {
        // The ongoing progress entry is removed first, and the finished state is then posted under
        // its own id, 96, which is not ongoing.
        notificationManager.cancel(69);

        Notification.Builder nb = new Notification.Builder(context).setContentTitle(message)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(false)
                .setDefaults(Notification.DEFAULT_ALL);

        notificationManager.notify(96, nb.build());
    }

    private void showNotification(String contentTitle, String contentText,
                                  String contentInfo, PendingIntent pIntent, Bitmap bitmap) {
        long currentTime = System.currentTimeMillis();

        Notification.Builder nb = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(contentTitle)
                .setContentText(contentText).setAutoCancel(true).setContentInfo(contentInfo)
                .setDefaults(Notification.DEFAULT_ALL).setLargeIcon(bitmap)
                .setWhen(currentTime).setContentIntent(pIntent);

        // The cast keeps the low 32 bits of the millisecond clock. Two calls in the same
        // millisecond get the same id, and the second replaces the first.
        notificationManager.notify((int) currentTime, nb.build());
    }

    /**
     * The messages list must not be empty: the newest message is read at index size() - 1, which
     * throws on an empty list. The last element is treated as the newest.
     */
    public final void showMessages(long notificationId, String title,
                             List<NotificationMessage> messages, Bitmap bmp) {
        Notification.Builder nBuilder = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(messages.get(messages.size() - 1)
                        .getMessage())
                .setNumber(messages.size()).setAutoCancel(true)
                .setContentInfo(messages.get(messages.size() - 1).getMessage())
                .setDefaults(Notification.DEFAULT_ALL).setLargeIcon(bmp)
                .setWhen(System.currentTimeMillis());
        Notification.InboxStyle iBuilder = new Notification.InboxStyle();
        iBuilder.setBigContentTitle(title);
        for (NotificationMessage message : messages) {
            iBuilder.addLine(message.getMessage());
        }
        // The summary counts the messages after the first eight. With 10 messages, 10 - 8 = 2
        // gives "2 more messages"; with eight or fewer, no summary is set.
        if (messages.size() - 8 > 0)
            iBuilder.setSummaryText((messages.size() - 8) + " more messages");

        nBuilder.setStyle(iBuilder);

        nBuilder.setDefaults(Notification.DEFAULT_ALL);
        // The id is truncated to int, so a later call with the same id replaces this notification.
        notificationManager.notify((int) notificationId, nBuilder.build());
    }

}
