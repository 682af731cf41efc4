/*
 * Plain public-field holder with no logic: broker host, port and credentials, a Will topic,
 * payload and qos, and a list of topic names, each with its own qos.
 */
package com.torderio.android.chat.model;

import java.util.ArrayList;

/** The chat broker's connection settings and the topics to subscribe to. */
public class Subscription {
    public String host, clientId, username, password, encrypt;
    public int port;
    public Will will;
    public ArrayList<SubscribeTopic> topics;

    public static class Will {
        public String topic, payload;
        public int qos;
    }

    public static class SubscribeTopic {
        public String topicName;
        public int qos;
    }
}
