/*
 * Continuation that ignores the previous task's result and starts loadImageBitmapTask for the
 * stored URI. It returns that Task<Bitmap> as its own result, so a caller can chain on the bitmap
 * load.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class LoadBitmapContinuation implements Continuation {

    final ChatFragment chatFragment;
    private final ContentResolver resolver;
    private final Uri uri;

    LoadBitmapContinuation(ChatFragment chatFragment, ContentResolver resolver, Uri uri) {
        this.chatFragment = chatFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    private Task<Bitmap> loadBitmap() throws Exception {
        return chatFragment.loadImageBitmapTask(resolver, uri);
    }

    @Override
    public Object then(Task task) throws Exception {
        // Resolver and URI are fixed at construction, so each instance loads exactly one image.
        return chatFragment.loadImageBitmapTask(resolver, uri);
    }
}
