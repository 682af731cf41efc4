/*
 * Runnable that sets the fragment's title bar to GONE, so it takes no layout space; a null
 * titleBar makes it do nothing.
 */
package com.torderio.android.chat;

import android.view.View;

final class HideConnectionBannerRunnable implements Runnable {

    final ChatFragment chatFragment;

    HideConnectionBannerRunnable(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }

    @Override
    public void run() {
        if(chatFragment.titleBar != null) {
            chatFragment.titleBar.setVisibility(View.GONE);
        }
    }
}
