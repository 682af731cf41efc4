/*
 * Marks one chat message, found by id in chatFragment's chatItems, as status 0 with the current
 * time, and persists that status through the fragment's conversationManager. It runs as a Callable
 * and always returns null.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.row.MessageRenderer;
import com.torderio.android.chat.model.Message;
import com.torderio.android.core.util.AppUtils;

import java.util.concurrent.Callable;

final class MarkMessageSentCallable implements Callable<Object> {

    final ChatFragment chatFragment;

    /**
     * Must not be null, because it is the receiver of equalsIgnoreCase.
     */
    private final String messageId;

    MarkMessageSentCallable(ChatFragment chatFragment, String messageId) {
        this.chatFragment = chatFragment;
        this.messageId = messageId;
    }

    /**
     * Sets status 0 and a fresh ISO timestamp in memory, and writes status 0 to the db. Only the
     * first match is changed; if nothing matches, nothing happens.
     */
    @Override
    public Object call() throws Exception {
        for(MessageRenderer chatItem: chatFragment.chatItems) {
            Message message = chatItem.getMessage();
            // Ids are compared without regard to case. An item with a null id never matches.
            if(messageId.equalsIgnoreCase(message.getMessageId())) {
                message.setStatus(0);
                message.setTimestamp(AppUtils.formatIsoTimestamp(System.currentTimeMillis()));
                chatFragment.conversationManager.updateMessage(messageId, 0);
                break;
            }
        }
        return null;
    }
}
