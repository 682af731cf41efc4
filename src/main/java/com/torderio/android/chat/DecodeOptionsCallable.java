/*
 * Wraps ChatFragment.readImageBounds for one content URI as a Callable, so a task can read the
 * image's bounds and yield the BitmapFactory.Options type that ImageOptionsContinuation takes.
 */
package com.torderio.android.chat;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.concurrent.Callable;

final class DecodeOptionsCallable implements Callable {

    final ChatFragment chatFragment;

    private final ContentResolver resolver;
    private final Uri uri;

    DecodeOptionsCallable(ChatFragment chatFragment, ContentResolver resolver, Uri uri) {
        this.chatFragment = chatFragment;
        this.resolver = resolver;
        this.uri = uri;
    }

    private BitmapFactory.Options decodeOptions() throws Exception {
        return ChatFragment.readImageBounds(resolver, uri);
    }

    @Override
    public Object call() throws Exception {
        // Resolver and URI are fixed at construction; any exception from readImageBounds
        // propagates out of call.
        return ChatFragment.readImageBounds(resolver, uri);
    }
}
