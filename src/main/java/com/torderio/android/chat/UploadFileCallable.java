/*
 * Callable that uploads one file through MediaUploader.upload with the given path, media type,
 * access token and topic id, and returns the uploader's String.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.MediaUploader;

import java.util.concurrent.Callable;

final class UploadFileCallable implements Callable {
    final ChatFragment chatFragment;

    private final String filePath;
    private final String mediaType;
    private final String token;
    private final String topicId;


    /**
     * All four values are fixed here, so a later token or topic change does not affect an existing
     * instance; upload exceptions propagate out of call.
     */
    UploadFileCallable(ChatFragment chatFragment, String filePath, String mediaType, String token, String topicId) {
        this.chatFragment = chatFragment;
        this.filePath = filePath;
        this.mediaType = mediaType;
        this.token = token;
        this.topicId = topicId;
    }

    private String uploadFile() throws Exception {
        return MediaUploader.upload(filePath, mediaType, token, topicId);
    }

    @Override
    public Object call() throws Exception {
        return MediaUploader.upload(filePath, mediaType, token, topicId);
    }
}
