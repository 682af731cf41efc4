/*
 * Background job that returns the stored notification lines for one topic through the handler's
 * DaoManager. It assumes a notification record exists for that topic id, because the lookup result
 * is used directly.
 */
package com.torderio.android.chat.mqtt;

import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;
import java.util.concurrent.Callable;

final class NotificationMessagesLoader implements Callable<List<NotificationMessage>> {

    private final String topicId;

    final MqttMessageHandler handler;

    NotificationMessagesLoader(MqttMessageHandler handler,String topicId) {
        this.handler = handler;
        this.topicId = topicId;
    }

    @Override
    public List<NotificationMessage> call() throws Exception {
        return handler.daoManager.getNotificationByTopicId(topicId).getMessages();
    }
}
