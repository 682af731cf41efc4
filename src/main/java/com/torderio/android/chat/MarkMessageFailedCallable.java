package com.torderio.android.chat;

import com.torderio.android.chat.row.MessageRenderer;
import com.torderio.android.chat.model.Message;

import java.util.concurrent.Callable;

final class MarkMessageFailedCallable implements Callable<Object> {

    final ChatFragment chatFragment;

    private final String messageId;

    MarkMessageFailedCallable(ChatFragment chatFragment, String messageId) {
        this.chatFragment = chatFragment;
        this.messageId = messageId;
    }

    /**
     * Same case-insensitive search as the sent callable, but it sets status 2 and leaves the
     * timestamp as it is. If nothing matches, nothing changes.
     */
    @Override
    public Object call() throws Exception {
        for(MessageRenderer chatItem: chatFragment.chatItems) {
            Message message = chatItem.getMessage();
            if(messageId.equalsIgnoreCase(message.getMessageId())) {
                message.setStatus(2);
                chatFragment.conversationManager.updateMessage(messageId, 2);
                break;
            }
        }
        return null;
    }
}
