/*
 * Handles the positive button of the account chooser. It shows a loading dialog, then asks
 * AccountManager for an OAuth2 token with email and profile scopes for the chosen account. The
 * result goes to the fragment's GoogleAccountCallback.
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.torderio.android.core.view.LoadingDialog;

final class AccountPositiveListener implements DialogInterface.OnClickListener {

	final LoginTabFragment loginFragment;
	private final AccountManager manager;
	private final Account[] accounts;
	
	AccountPositiveListener(LoginTabFragment loginFragment, AccountManager manager, Account[] accounts) {
		this.loginFragment = loginFragment;
		this.manager = manager;
		this.accounts = accounts;
	}
	
	// Methods
	@Override
	public final void onClick(DialogInterface dialog, int position) {
        Bundle options = new Bundle();
        loginFragment.loadingDialog = new LoadingDialog(loginFragment.getActivity());
        loginFragment.loadingDialog.showLoading();
        // selectedAccountIndex comes from AccountSelectionListener and must index into accounts.
        // The new Handler binds to the calling thread's looper, so the callback runs on that
        // thread.
        manager.getAuthToken(
                accounts[loginFragment.selectedAccountIndex],
                "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", // Auth scope
                options,
                loginFragment.getActivity(),
                loginFragment.new GoogleAccountCallback(),          // Callback called when the token request completes
                new Handler());
	}
}
