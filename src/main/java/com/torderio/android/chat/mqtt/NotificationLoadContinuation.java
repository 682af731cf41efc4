package com.torderio.android.chat.mqtt;

import android.graphics.Bitmap;

import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

import java.util.List;

final class NotificationLoadContinuation implements Continuation<Bitmap, Task<List<NotificationMessage>>> {

    private final Capture<Bitmap> completionSource;

    private final String topicId;

    final MqttMessageHandler handler;

    NotificationLoadContinuation(MqttMessageHandler handler, Capture<Bitmap> completionSource, String topicId) {
        this.handler = handler;
        this.completionSource = completionSource;
        this.topicId = topicId;
    }

    @Override
    public Task<List<NotificationMessage>> then(Task<Bitmap> task) throws Exception {
        completionSource.set(task.getResult());
        return handler.loadNotifications(topicId);
    }
}
