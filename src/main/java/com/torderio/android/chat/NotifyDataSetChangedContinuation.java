package com.torderio.android.chat;

import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class NotifyDataSetChangedContinuation implements Continuation<Object, Object> {

    final ChatFragment chatFragment;

    NotifyDataSetChangedContinuation(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    /**
     * Does not read the previous task's result or error; it only redraws the adapter, which must
     * happen on the UI thread.
     */
    @Override
    public Object then(Task<Object> task) throws Exception {

        chatFragment.messageAdapter.notifyDataSetChanged();

        return null;
    }
}
