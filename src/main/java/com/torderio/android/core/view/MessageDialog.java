/*
 * An AlertDialog with the given message and one positive button labelled with the platform's OK
 * string. The null listener means a tap only dismisses the dialog.
 */
package com.torderio.android.core.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A message with an OK button that closes it. */
public class MessageDialog extends AlertDialog {

	public MessageDialog(Context context, String message) {
		super(context);
		setMessage(message);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
	}
}
