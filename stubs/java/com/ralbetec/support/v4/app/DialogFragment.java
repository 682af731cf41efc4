// Stands in for support-v4 DialogFragment (minified names) over the platform android.app.DialogFragment.
package com.ralbetec.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class DialogFragment extends Fragment {
	public Dialog onCreateDialog(Bundle state) { return d(state); }
	public Dialog d(Bundle state) { return super.onCreateDialog(state); }
	public Dialog c() { return getDialog(); }
	public void b() { dismiss(); }
	public int a(FragmentTransaction transaction, String tag) { return show(transaction, tag); }
	public int show(FragmentTransaction transaction, String tag) { return show(transaction.t, tag); }
}
