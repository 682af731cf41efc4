package com.torderio.android.home;

import android.content.DialogInterface;

final class AccountSelectionListener implements DialogInterface.OnClickListener {

    final LoginFragment2 loginFragment;
    
    AccountSelectionListener(LoginFragment2 loginFragment) {
    	this.loginFragment = loginFragment;
    }
    
	// Methods
    @Override
    public final void onClick(DialogInterface dialog, int index) {
        // Only records the tapped row; the token request waits for OK.
        loginFragment.selectedAccountIndex = index;
    }
}
