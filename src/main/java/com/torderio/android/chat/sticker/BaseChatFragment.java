/*
 * Base for chat fragments that splits the lifecycle into three hooks. initData runs in onCreate
 * after context is set to the host activity, createView supplies the root view in onCreateView,
 * and initViews runs in onActivityCreated once that view exists. The overrides are final, so
 * subclasses work only through these hooks.
 */
package com.torderio.android.chat.sticker;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseChatFragment extends Fragment {
	protected Context context;
	private View rootView;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		initData();
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = createView(inflater);
		return rootView;
	}

	protected abstract void initData();

	protected abstract void initViews();

	protected abstract View createView(LayoutInflater inflater);
}
