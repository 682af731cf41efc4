/*
 * Loads a page of cached chat history for the fragment's current topic, returning the conversation
 * manager's result at the offset captured when the callable was built.
 */
package com.torderio.android.chat;

import java.util.concurrent.Callable;

final class CachedHistoryCallable implements Callable {
    private final int offset;
    final ChatFragment chatFragment;

    CachedHistoryCallable(ChatFragment chatFragment, int offset) {
        this.chatFragment = chatFragment;
        this.offset = offset;
    }

    @Override
    public final Object call() throws Exception {
        return chatFragment.conversationManager.getCachedChatHistory(
            chatFragment.topic.getTopicId(), this.offset);
    }
}
