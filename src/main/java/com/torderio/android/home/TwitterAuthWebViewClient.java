/*
 * Watches the Twitter authorization page shown in a WebView dialog. When a requested URL carries
 * an oauth_verifier query parameter, it stops loading, runs the fragment's TwitterAccessTokenTask
 * with that full URL, and dismisses the dialog.
 */
package com.torderio.android.home;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class TwitterAuthWebViewClient extends WebViewClient {
	
    final LoginTabFragment loginFragment;
	private final Dialog dialog;
	
	// Constructor
    TwitterAuthWebViewClient(LoginTabFragment loginFragment, Dialog dialog) {
    	this.loginFragment = loginFragment;
        this.dialog = dialog;
    }
    
	// Override
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        String oauthVerifier = Uri.parse(url).getQueryParameter("oauth_verifier");
        if (oauthVerifier != null) {
            view.stopLoading();
            loginFragment.new TwitterAccessTokenTask().execute(url);
            dialog.dismiss();
        }
        // Returning false leaves every URL, including the one carrying the verifier, to the
        // WebView to load.
        return false;
    }
}
