/*
 * Middle step of the notification chain. It stores the downloaded bitmap in the shared Capture and
 * returns a background task that loads the topic's notification lines.
 */
package com.torderio.android.chat.mqtt;

import android.graphics.Bitmap;

import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

import java.util.List;

final class NotificationLoadContinuation implements Continuation<Bitmap, Task<List<NotificationMessage>>> {

    private final Capture<Bitmap> bitmapSource;

    private final String topicId;

    final MqttMessageHandler handler;

    NotificationLoadContinuation(MqttMessageHandler handler, Capture<Bitmap> bitmapSource, String topicId) {
        this.handler = handler;
        this.bitmapSource = bitmapSource;
        this.topicId = topicId;
    }

    @Override
    public Task<List<NotificationMessage>> then(Task<Bitmap> task) throws Exception {
        // The bitmap must be captured here, because this step's result is the message list and
        // only the Capture carries the bitmap on to the display step.
        bitmapSource.set(task.getResult());
        return handler.loadNotifications(topicId);
    }
}
