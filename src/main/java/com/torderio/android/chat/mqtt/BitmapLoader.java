/*
 * Background job that gets the topic's image through the handler's cached download, so a chat
 * notification can show it. It returns null on an I/O failure instead of failing the task chain.
 */
package com.torderio.android.chat.mqtt;

import android.graphics.Bitmap;

import com.torderio.android.chat.model.TopicEntity;

import java.io.IOException;
import java.util.concurrent.Callable;

final class BitmapLoader implements Callable<Bitmap> {

    private final TopicEntity topic;

    final MqttMessageHandler handler;

    BitmapLoader(MqttMessageHandler handler,TopicEntity topic) {
        this.handler = handler;
        this.topic = topic;
    }

    @Override
    public Bitmap call() throws Exception {
        // An image that can't be fetched leaves the notification without it.
        try {
            return handler.downloadBitmap(topic
                    .getImage());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
