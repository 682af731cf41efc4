/*
 * Stores a decoded bitmap on an image message. It takes the bitmap from the finished task and
 * attaches it, with the photo's local path, to the ImageMessage held in the shared Capture. It
 * then writes the message to the database and refreshes the list. It must run after an
 * ImageMessage has been put in the Capture, as ImageOptionsContinuation does.
 */
package com.torderio.android.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.chat.model.ImageMessage;
import com.torderio.android.core.bolts.Capture;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppUtils;

final class ImageBitmapContinuation implements Continuation<Bitmap, Object> {

    final ChatFragment chatFragment;
    private final Capture completer;
    private final Uri uri;

    ImageBitmapContinuation(ChatFragment chatFragment, Capture completer, Uri uri) {
        this.chatFragment = chatFragment;
        this.completer = completer;
        this.uri = uri;
    }

    @Override
    public Object then(Task<Bitmap> task) throws Exception {

        // we have bitmap

        Bitmap bitmap = task.getResult();

        // Unchecked cast: an empty Capture yields null and the next call throws, and any other
        // type throws ClassCastException.
        ImageMessage imageMessage = (ImageMessage)completer.get();
        imageMessage.setLocalBitmap(bitmap);
        imageMessage.setLocalPath(AppUtils.buildPhotoPath(chatFragment.context, uri));
        // The same object is set back, so the Capture keeps pointing at the updated message for
        // later steps.
        completer.set(imageMessage);

        // update the db
        chatFragment.conversationManager.updateImageMessage(imageMessage);

        // update the view
        chatFragment.messageAdapter.notifyDataSetChanged();

        return null;
    }
}
