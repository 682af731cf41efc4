/*
 * Takes the uploaded voice file's URL from the finished task and passes it, with the VoiceMessage
 * fixed at construction, to handleVoiceUpload, so one instance serves one message.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.VoiceMessage;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;

final class VoiceSendContinuation implements Continuation {

    final ChatFragment chatFragment;
    private final VoiceMessage message;

    VoiceSendContinuation(ChatFragment chatFragment, VoiceMessage message) {
        this.chatFragment = chatFragment;
        this.message = message;
    }

    private Void onVoiceUploaded(Task<String> voice) throws Exception {
        String url = voice.getResult();
        chatFragment.handleVoiceUpload(url, message);
        return null;
    }

    @Override
    public Object then(Task task) throws Exception {
        // The previous task's result must be a String, otherwise this cast throws
        // ClassCastException.
        String url = (String) task.getResult();
        chatFragment.handleVoiceUpload(url, message);
        return null;
    }
}
