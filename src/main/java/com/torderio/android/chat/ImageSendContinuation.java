/*
 * Takes the uploaded file's URL from the finished task and hands it, with the ImageMessage from
 * the shared Capture, to handleImageUpload.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class ImageSendContinuation implements Continuation {

    final ChatFragment chatFragment;
    private final Capture completer;

    ImageSendContinuation(ChatFragment chatFragment, Capture completer) {
        this.chatFragment = chatFragment;
        this.completer = completer;
    }

    private Void onImageUploaded(Task<String> task) throws Exception {
        String url = task.getResult();
        chatFragment.handleImageUpload(url, (ImageMessage) completer.get());
        return null;
    }

    @Override
    public Object then(Task task) throws Exception {
        // Unchecked cast: the previous task must produce a String. The Capture must already hold
        // an ImageMessage, or the cast in the handler call fails.
        Task<String> t = (Task<String>) task;
        String url = t.getResult();
        chatFragment.handleImageUpload(url, (ImageMessage) completer.get());
        return null;
    }
}
