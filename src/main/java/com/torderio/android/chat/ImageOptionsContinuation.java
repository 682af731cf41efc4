/*
 * Turns decoded image bounds into an ImageMessage via createImageMessage and stores it in the
 * shared Capture, where ImageBitmapContinuation and ImageSendContinuation read it back. It returns
 * null, so nothing flows through the task result.
 */
package com.torderio.android.chat;

import android.graphics.BitmapFactory;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class ImageOptionsContinuation implements Continuation<BitmapFactory.Options, Object> {

    final ChatFragment chatFragment;
    private final Capture completer;

    ImageOptionsContinuation(ChatFragment chatFragment, Capture completer) {
        this.chatFragment = chatFragment;
        this.completer = completer;
    }

    @Override
    public Object then(Task<BitmapFactory.Options> task) throws Exception {

        // we have image size

        BitmapFactory.Options options = task.getResult();

        ImageMessage imageMessage = chatFragment.createImageMessage(options);

        // Any earlier value in the Capture is replaced by this new message.
        completer.set(imageMessage);

        return null;
    }
}
