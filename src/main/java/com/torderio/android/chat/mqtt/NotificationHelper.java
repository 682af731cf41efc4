package com.torderio.android.chat.mqtt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.ralbetec.support.v4.app.w;
import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public final class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;

    NotificationHelper(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void showUploadProgress(String message, int max, int progress,
                                    int messageId) {
        w.d nb = new w.d(context).a(message).b(String.format("Uploading %d of %d", max, progress))
                .a(android.R.drawable.stat_sys_upload).a(true).c(messageId);

        // The fixed id 69 makes each progress update replace the same notification.
        notificationManager.notify(69, nb.c());
    }

    private void showUploadComplete(String message) {
        // The progress notification is removed before the completion notification is posted under
        // its own id, 96.
        notificationManager.cancel(69);

        w.d nb = new w.d(context).a(message)
                .a(android.R.drawable.stat_sys_upload_done).a(false).a();

        notificationManager.notify(96, nb.c());
    }

    private void showNotification(String contentTitle, String contentText,
                                  String contentInfo, PendingIntent pIntent, Bitmap bitmap) {
        long currentTime = System.currentTimeMillis();

        // 17301623: framework drawable resource id used as the small icon
        w.d nb = new w.d(context).a(17301623).a(contentTitle)
                .b(contentText).b().c(contentInfo).a().a(bitmap)
                .a(currentTime).a(pIntent);

        // The id is the post time truncated to int, so separate calls usually give separate
        // notifications.
        notificationManager.notify((int) currentTime, nb.c());
    }

    /**
     * messages must not be empty. The last element supplies the text, and an empty list throws
     * IndexOutOfBoundsException.
     */
    public final void showMessages(long userId, String fullName,
                             List<NotificationMessage> messages, Bitmap bmp) {
        w.d nBuilder = new w.d(context)
                .a(17301623)
                .a(fullName)
                .b(messages.get(messages.size() - 1)
                        .getMessage())
                .b(messages.size()).b()
                .c(messages.get(messages.size() - 1).getMessage())
                .a().a(bmp)
                .a(System.currentTimeMillis());
        w.e iBuilder = new w.e();
        iBuilder.a(fullName);
        for (NotificationMessage message : messages) {
            iBuilder.c(message.getMessage());
        }
        // Every message is still added above. Past eight messages a count of the extra ones is
        // added as well, e.g. 11 messages gives "3 more messages".
        if (messages.size() - 8 > 0)
            iBuilder.b((messages.size() - 8) + " more messages");

        nBuilder.a(iBuilder);

        nBuilder.a();
        // The id is the user id truncated to int, so a later call for the same user replaces this
        // notification.
        notificationManager.notify((int) userId, nBuilder.c());
    }

}
