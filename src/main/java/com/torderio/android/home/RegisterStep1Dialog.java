/*
 * Builds a registration form in code: two text rows beside a logo with thin dividers, above a row
 * of two equal-width buttons. onCreateView keeps the inputs and buttons in fields, which onClick
 * and onKey read later. onActivityCreated attaches the key listener. The Cancel button and the
 * Back key dismiss this dialog and show LoginFragment through one back-stacked transaction. Next
 * runs getValidationError and then either opens RegisterFragment or shows the error in a
 * MessageDialog.
 */
package com.torderio.android.home;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.MessageDialog;

/**
 * First registration step. It collects a username and password and passes both to
 * RegisterFragment. Cancel or Back shows LoginFragment again under the tag LOGIN_WITH_TORDERIO.
 */
public final class RegisterStep1Dialog extends BaseAccountDialog implements
		DialogInterface.OnKeyListener, View.OnClickListener {

	public static RegisterStep1Dialog newInstance() {
		return new RegisterStep1Dialog();
	}

	private EditText usernameInput;
	private EditText passwordInput;
	private Button cancelButton;
	private Button nextButton;
	/**
	 * setTextSize with a single float argument uses sp units; both inputs and both buttons share
	 * this size.
	 */
	private static final int TEXT_SIZE = 14;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// buttonHeight (48 dp) is also the height of each input row and each side of the logo.
		// padding is 8 dp and is used halved or doubled below.
		int buttonHeight = DeviceUtils.dpToPx(context, 48);
		int padding = DeviceUtils.dpToPx(context, 8);
		// create root
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// create container
		RelativeLayout container2 = new RelativeLayout(context);
		DrawableUtils.setUniqueId(container2);
		LinearLayout.LayoutParams container2LayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Sides get 16 dp (padding*2), the top gets 8 dp and the bottom gets none.
		container2LayoutParams.setMargins(padding*2, padding, padding*2, 0);
		container2.setLayoutParams(container2LayoutParams);

		View divider = new View(context);
		DrawableUtils.setUniqueId(divider);
		divider.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		// container2 holds two 48 dp input rows, 96 dp in total. Centering the line vertically in
		// it puts the line between the username row and the password row.
		dividerParams.addRule(RelativeLayout.CENTER_VERTICAL);
		divider.setLayoutParams(dividerParams);

		// create logo image
		ImageView logo = new ImageView(context);
		DrawableUtils.setUniqueId(logo);
		DrawableUtils.setImageByName(logo, daoManager, "circle_ralbetec.png");
		// The logo is square, one row tall, pinned to the right and centered over both rows.
		RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(buttonHeight, buttonHeight);
		logoLayoutParams.setMargins(padding/2, 0, padding, 0);
		logoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		logo.setLayoutParams(logoLayoutParams);

		// create username edittext
		usernameInput = new EditText(context);
		DrawableUtils.setUniqueId(usernameInput);
		// A null background removes the default field background, so the dividers are the only
		// visual separators.
		DrawableUtils.setBackgroundCompat(usernameInput, null);
		DrawableUtils.setCompoundDrawableByName(context, usernameInput, daoManager, "ic_sdk_username.png");
		usernameInput.setCompoundDrawablePadding(padding);
		usernameInput.setHint(daoManager.getStringByKey("username", language));
		usernameInput.setTextColor(Color.BLACK);
		usernameInput.setHintTextColor(Color.parseColor("#8e8e93"));
		usernameInput.setTextSize(TEXT_SIZE);
		RelativeLayout.LayoutParams usernameInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		// LEFT_OF keeps the text clear of the logo. The rule resolves through the logo's id, which
		// setUniqueId assigned above.
		usernameInputParams.addRule(RelativeLayout.LEFT_OF, logo.getId());
		usernameInput.setLayoutParams(usernameInputParams);

		// create password edittext
		passwordInput = new EditText(context);
		DrawableUtils.setUniqueId(passwordInput);
		DrawableUtils.setBackgroundCompat(passwordInput, null);
		DrawableUtils.setCompoundDrawableByName(context, passwordInput, daoManager, "ic_sdk_password.png");
		passwordInput.setCompoundDrawablePadding(padding);
		passwordInput.setHint(daoManager.getStringByKey("password", language));
		passwordInput.setTextColor(Color.BLACK);
		passwordInput.setHintTextColor(Color.parseColor("#8e8e93"));
		passwordInput.setTextSize(TEXT_SIZE);
		// The password variation only counts when the text class is ORed in. Together they mask
		// the typed characters.
		passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		RelativeLayout.LayoutParams passwordInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		passwordInputParams.addRule(RelativeLayout.LEFT_OF, logo.getId());
		// This stacks the password row under the username row. Both rules work only because each
		// view got an id from setUniqueId.
		passwordInputParams.addRule(RelativeLayout.BELOW, usernameInput.getId());
		passwordInput.setLayoutParams(passwordInputParams);

		container2.addView(divider);
		container2.addView(logo);
		container2.addView(usernameInput);
		container2.addView(passwordInput);

		View divider1 = new View(context);
		DrawableUtils.setUniqueId(divider1);
		divider1.setBackgroundColor(Color.parseColor("#8e8e93"));
		RelativeLayout.LayoutParams dividerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
		// This divider sits below the whole input block, and container3 is in turn placed below
		// this divider.
		dividerLayoutParams.addRule(RelativeLayout.BELOW, container2.getId());
		divider1.setLayoutParams(dividerLayoutParams);

		LinearLayout container3 = new LinearLayout(context);
		DrawableUtils.setUniqueId(container3);
		container3.setOrientation(LinearLayout.HORIZONTAL);
		RelativeLayout.LayoutParams container3LayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
		container3LayoutParams.addRule(RelativeLayout.BELOW, divider1.getId());
		container3.setLayoutParams(container3LayoutParams);

		cancelButton = new Button(context);
		DrawableUtils.setBackgroundCompat(cancelButton, null);
		cancelButton.setText(daoManager.getStringByKey("cancel", language));
		cancelButton.setTextColor(Color.parseColor("#1D67F1"));
		cancelButton.setTextSize(TEXT_SIZE);
		cancelButton.setGravity(Gravity.CENTER);
		// With width 0 and weight 1 on both buttons, they split the row's leftover width equally
		// after the 1 dp divider between them.
		LinearLayout.LayoutParams cancelButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		cancelButton.setLayoutParams(cancelButtonParams);
		cancelButton.setOnClickListener(this);

		View divider2 = new View(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(DeviceUtils.dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT));
		divider2.setBackgroundColor(Color.parseColor("#8e8e93"));

		nextButton = new Button(context);
		DrawableUtils.setBackgroundCompat(nextButton, null);
		nextButton.setText(daoManager.getStringByKey("next", language));
		nextButton.setTextColor(Color.parseColor("#1D67F1"));
		nextButton.setTextSize(TEXT_SIZE);
		nextButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams nextButtonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		nextButton.setLayoutParams(nextButtonParams);
		nextButton.setOnClickListener(this);

		container3.addView(cancelButton);
		container3.addView(divider2);
		container3.addView(nextButton);

		root.addView(container2);
		root.addView(divider1);
		root.addView(container3);

		return root;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Key events reach onKey only once this listener is attached to the dialog.
		getDialog().setOnKeyListener(this);
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// The code acts on the release, not the press, so one Back press causes a single switch.
		// The press itself returns false and gets the dialog's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
			dismiss();
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			// Any fragment already under LOGIN_WITH_TORDERIO goes into the same transaction before a
			// new LoginFragment is shown with that tag. The transaction is added to the back
			// stack.
			Fragment prevFragment = getActivity().getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (prevFragment != null) {
				transaction.remove(prevFragment);
			}
			transaction.addToBackStack(null);
			LoginFragment loginFragment = LoginFragment.newInstance();
			loginFragment.show(transaction, "LOGIN_WITH_TORDERIO");
			// Returning true consumes the release, so the dialog's own Back handling does not also
			// act on it.
			return true;
		}
		return false;
	}

	/**
	 * Called when a view has been clicked.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public final void onClick(View view) {
		if ( view == cancelButton ) {
			dismiss();
			// This follows the same sequence as the Back-key path in onKey: dismiss, remove any
			// old LOGIN_WITH_TORDERIO fragment, add to the back stack, then show.
			FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
			Fragment prevFragment = getActivity().getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
			if (prevFragment != null) {
				transaction.remove(prevFragment);
			}
			transaction.addToBackStack(null);
			LoginFragment loginFragment = LoginFragment.newInstance();
			loginFragment.show(transaction, "LOGIN_WITH_TORDERIO");
		} else if ( view == nextButton ) {
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			// An empty string means both fields passed; any other value is the message to show.
			String validationError = getValidationError(username, password);
			// Example: username "user1" with an empty password gives the msg_password_empty text.
			// That text is non-empty, so the else branch shows it in a MessageDialog and the form
			// stays as it is.
			if ( TextUtils.isEmpty(validationError) ) {
				FragmentTransaction registerTransaction = getActivity().getFragmentManager().beginTransaction();
				// The typed values go to RegisterFragment unchanged. This dialog is not dismissed
				// here, so it stays open while RegisterFragment is shown.
				RegisterFragment registerFragment = RegisterFragment.newInstance(username, password);
				// This transaction is not added to the back stack, unlike the LOGIN_WITH_TORDERIO
				// ones.
				registerFragment.show(registerTransaction, "REGISTER_2");
			} else {
				new MessageDialog(context, validationError)
						.show();
			}
		}
	}

	/**
	 * The checks run in order and stop at the first failure, so with both fields empty only the
	 * username message comes back. The method returns "" only when both fields are non-empty. Text
	 * is not trimmed, so a single space counts as filled in.
	 */
	private String getValidationError(String username, String password) {
		if ( TextUtils.isEmpty(username) ) {
			return daoManager.getStringByKey("msg_username_empty", language);
		}
		if ( TextUtils.isEmpty(password) ) {
			return daoManager.getStringByKey("msg_password_empty", language);
		}

		return "";
	}
}
