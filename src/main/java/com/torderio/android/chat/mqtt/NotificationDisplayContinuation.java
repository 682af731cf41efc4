/*
 * Final step of the notification chain, run on the UI thread. It passes the topic name, the loaded
 * notification lines and the captured bitmap to the handler's NotificationHelper.
 */
package com.torderio.android.chat.mqtt;

import android.graphics.Bitmap;

import com.torderio.android.chat.model.NotificationMessage;
import com.torderio.android.chat.model.TopicEntity;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

import java.util.List;

final class NotificationDisplayContinuation implements Continuation<List<NotificationMessage>, Object> {

    private final long notificationId;

    private final String topicId;

    private final TopicEntity topic;

    private final Capture<Bitmap> bitmapSource;

    final MqttMessageHandler handler;

    NotificationDisplayContinuation(MqttMessageHandler handler,final long notificationId, final String topicId,
                                    final TopicEntity topic, final Capture<Bitmap> bitmapSource) {
        this.handler = handler;
        this.notificationId = notificationId;
        this.topicId = topicId;
        this.topic = topic;
        this.bitmapSource = bitmapSource;
    }

    @Override
    public Object then(Task<List<NotificationMessage>> task) throws Exception {
        // The task result is the list from NotificationMessagesLoader. bitmapSource was filled by
        // NotificationLoadContinuation before this step runs, and it may hold null.
        handler.notifier.showMessages(notificationId, topic.getName(),
                task.getResult(), bitmapSource.get());
        return null;
    }

}
