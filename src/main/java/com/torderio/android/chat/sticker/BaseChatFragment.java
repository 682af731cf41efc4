package com.torderio.android.chat.sticker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralbetec.support.v4.app.Fragment;

/**
 * Base for chat list screens. context is set before initData(), and createView() supplies the root
 * view. The hooks are final, so subclasses fill in only the abstract methods.
 */
public abstract class BaseChatFragment extends Fragment {
	protected Context context;
	private View rootView;

	@Override
	public final void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		initViews();
	}

	@Override
	public final void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		context = l();
		initData();
	}

	@Override
	public final void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
	}

	@Override
	public final View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = createView(inflater);
		return rootView;
	}

	protected abstract void initData();

	protected abstract void initViews();

	protected abstract View createView(LayoutInflater inflater);
}
