/*
 * Wraps ChatFragment.decodeSampledBitmap for one content URI as a Callable, so a task can decode
 * the image into the Bitmap type ImageBitmapContinuation consumes.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.concurrent.Callable;

final class LoadBitmapCallable implements Callable {
    final ChatFragment chatFragment;

    private final ContentResolver resolver;
    private final Uri uri;


    LoadBitmapCallable(ChatFragment chatFragment, ContentResolver resolver, Uri uri) {
        this.chatFragment = chatFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    private Bitmap loadBitmapFromUri() throws Exception {
        return chatFragment.decodeSampledBitmap(resolver, uri);
    }

    @Override
    public Object call() throws Exception {
        // Resolver and URI are fixed at construction; decoding errors propagate out of call.
        return chatFragment.decodeSampledBitmap(resolver, uri);
    }
}
