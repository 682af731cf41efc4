/*
 * Stores the tapped account-chooser row in the fragment's selectedAccountIndex, which
 * AccountPositiveListener reads to pick the account for the token request.
 */
package com.torderio.android.home;

import android.content.DialogInterface;

final class AccountSelectionListener implements DialogInterface.OnClickListener {

    final LoginTabFragment loginFragment;
    
    AccountSelectionListener(LoginTabFragment loginFragment) {
    	this.loginFragment = loginFragment;
    }
    
	// Methods
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        loginFragment.selectedAccountIndex = index;
    }
}
