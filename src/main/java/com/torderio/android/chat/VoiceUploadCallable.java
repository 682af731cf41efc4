/*
 * Uploads the fragment's current voiceFilePath as media type "voice" and returns the uploader's
 * String.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.upload.MediaUploader;

import java.util.concurrent.Callable;

final class VoiceUploadCallable implements Callable {
    final ChatFragment chatFragment;

    VoiceUploadCallable(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    private String uploadVoice() throws Exception {
        return MediaUploader.upload(chatFragment.voiceFilePath, "voice", chatFragment.settings.getAccessToken(), chatFragment.topic.getTopicId());
    }

    @Override
    public Object call() throws Exception {
        // Path, token and topic id are read from the fragment when call runs, not at construction,
        // so voiceFilePath must be set first and topic must be non-null.
        return MediaUploader.upload(chatFragment.voiceFilePath, "voice", chatFragment.settings.getAccessToken(), chatFragment.topic.getTopicId());
    }
}
