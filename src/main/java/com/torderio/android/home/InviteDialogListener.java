/*
 * Turns the result of the Facebook requests dialog into a short toast. A non-cancel error shows
 * "Network Error". A result with a "request" id shows "Request sent", and cancellation of either
 * kind shows "Request cancelled".
 */
package com.torderio.android.home;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

final class InviteDialogListener implements WebDialog.OnCompleteListener {
	/**
	 * Held only to reach the fragment's context for the toasts.
	 */
	final HomeFragment homeFragment;

	InviteDialogListener(HomeFragment homeFragment) {
		this.homeFragment = homeFragment;
	}

	@Override
	public final void onComplete(Bundle values, FacebookException error) {
		if (error != null) {
			// A cancel exception skips this branch and falls through to the final "Request
			// cancelled" toast.
			if (!(error instanceof FacebookOperationCanceledException)) {
				Toast.makeText(homeFragment.context.getApplicationContext(), "Network Error", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			final String requestId = values.getString("request");
			// The dialog completes without an error even when the user closes it. The request id
			// is what tells a real send apart from that.
			String message = (requestId != null) ? "Request sent" : "Request cancelled";
			Toast.makeText(homeFragment.context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			return;
		}

		Toast.makeText(homeFragment.context.getApplicationContext(), "Request cancelled", Toast.LENGTH_SHORT).show();
	}
}
