/*
 * Groups small immutable event types, each wrapping the one or two values a handler needs, such as
 * a message to delete or resend, a sticker id or a clicked topic. Their fields are final and set
 * only in the constructors.
 */
package com.torderio.android.chat.model;

/** Events posted on the SDK's event bus by the chat screens. */
public class Event {

    public static class DeleteMessageEvent {
        private final Message message;
        public DeleteMessageEvent(Message message) { this.message = message; }
        public Message getMessage() { return message; }
    }

    public static class ResendMessageEvent {
        private final Message message;
        public ResendMessageEvent(Message message) { this.message = message; }
        public Message getMessage() { return message; }
    }

    public static class SelectPhotoEvent {
        private final long id;
        public SelectPhotoEvent(long id) { this.id = id; }
        public long getId() { return id; }
    }

    public static class StickerClickEvent {
        private final String stickerId;
        public StickerClickEvent(String stickerId) { this.stickerId = stickerId; }
        public String getStickerId() { return stickerId; }
    }

    public static class TextColorSelectEvent {
        private final int position;
        public TextColorSelectEvent(int position) { this.position = position; }
        public int getPosition() { return position; }
    }

    public static class LeaveGroupEvent {
        /**
         * This type and the two after it have no getters, so their values are read through
         * package-private fields.
         */
        final TopicEntity topic;
        public LeaveGroupEvent(TopicEntity topic) { this.topic = topic; }
    }

    /** kind is "user", "alias", "clan" or "topic". */
    public static class TopicClickEvent {
        final String id, kind;
        public TopicClickEvent(String id, String kind) { this.id = id; this.kind = kind; }
    }

    public static class EmoticonClickEvent {
        final String label;
        public EmoticonClickEvent(String label) { this.label = label; }
    }
}
