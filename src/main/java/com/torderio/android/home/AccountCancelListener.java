/*
 * Handles the negative button of the account chooser: it restores the fragment's saved auto-rotate
 * setting and dismisses a dialog from the held builder.
 */
package com.torderio.android.home;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class AccountCancelListener implements DialogInterface.OnClickListener {

	final LoginTabFragment loginFragment;
	private final AlertDialog.Builder builder;
	
	AccountCancelListener(LoginTabFragment loginFragment, AlertDialog.Builder builder) {
		this.loginFragment = loginFragment;
		this.builder = builder;
	}
	
	// Methods
	@Override
	public final void onClick(DialogInterface dialog, int position) {
        // An originalAutoRotate of 1 turns rotation back on. Any other value turns it off.
        loginFragment.setAutoRotate(loginFragment.originalAutoRotate == 1);
        AlertDialog dlg = builder.create();
        dlg.dismiss();
	}
}
