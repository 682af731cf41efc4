/*
 * Continuation that ignores the previous task and starts an image upload for the URI's local photo
 * path with media type "image", returning the Task<String> that uploadImage gives.
 */
package com.torderio.android.chat;

import android.net.Uri;

import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.util.AppUtils;

final class UploadImageContinuation implements Continuation {
    final ChatFragment chatFragment;
    private final Uri uri;

    UploadImageContinuation(ChatFragment chatFragment, Uri uri) {
        this.chatFragment = chatFragment;
        this.uri = uri;
    }

    private Task<String> uploadImage() throws Exception {
        return chatFragment.uploadImage(AppUtils.buildPhotoPath(chatFragment.context, uri), "image",
                chatFragment.settings.getAccessToken(), chatFragment.topic.getTopicId());
    }

    @Override
    public Object then(Task task) throws Exception {
        // The token and topic id are read from the fragment when then runs, not at construction,
        // so chatFragment.topic must be set by then.
        return chatFragment.uploadImage(AppUtils.buildPhotoPath(chatFragment.context, uri), "image",
                chatFragment.settings.getAccessToken(), chatFragment.topic.getTopicId());
    }
}
