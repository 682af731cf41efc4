/*
 * Continuation that refreshes the message list adapter when the preceding task finishes; it does
 * not inspect the task and returns null.
 */
package com.torderio.android.chat;

import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class ChatListRefreshContinuation implements Continuation<Object, Object> {
    final ChatFragment chatFragment;

    ChatListRefreshContinuation(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public Object then(Task<Object> task) throws Exception {
        // update the adapter
        chatFragment.messageAdapter.notifyDataSetChanged();
        return null;
    }
}
