// Stands in for support-v4 Fragment (minified names): bridges the platform android.app fragment; it extends DialogFragment so that dialogs are Fragments too.
package com.ralbetec.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Each lifecycle method is a pair: a subclass may override the minified or the real name. */
@SuppressWarnings("deprecation")
public class Fragment extends android.app.DialogFragment {
	public void onAttach(Activity activity) { a(activity); }
	public void a(Activity activity) { super.onAttach(activity); }
	public void onCreate(Bundle state) { b(state); }
	public void b(Bundle state) { super.onCreate(state); }
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return a(inflater, container, state); }
	public View a(LayoutInflater inflater, ViewGroup container, Bundle state) { return super.onCreateView(inflater, container, state); }
	public void onViewCreated(View view, Bundle state) { a(view, state); }
	public void a(View view, Bundle state) { super.onViewCreated(view, state); }
	public void onActivityCreated(Bundle state) { a(state); }
	public void a(Bundle state) { super.onActivityCreated(state); }
	public void onStart() { f(); }
	public void f() { super.onStart(); }
	public void onResume() { d(); }
	public void d() { super.onResume(); }
	public void onPause() { x(); }
	public void x() { super.onPause(); }
	public void onStop() { g(); }
	public void g() { super.onStop(); }
	public void onDestroy() { e(); }
	public void e() { super.onDestroy(); }
	public void onSaveInstanceState(Bundle state) { e(state); }
	public void e(Bundle state) { super.onSaveInstanceState(state); }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { a(requestCode, resultCode, data); }
	public void a(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); }

	public RalbetecActivity l() { return (RalbetecActivity) getActivity(); }
	public Resources m() { return getResources(); }
	public Bundle k() { return getArguments(); }
	public void f(Bundle args) { setArguments(args); }
	public l n() { return new l(getFragmentManager()); }
	public l o() { return new l(getChildFragmentManager()); }
	/** Unknown no-argument call whose result the code never uses. */
	public void s() { }
	public void a(Intent intent) { startActivity(intent); }
	public void a(Intent intent, int requestCode) { startActivityForResult(intent, requestCode); }
}
