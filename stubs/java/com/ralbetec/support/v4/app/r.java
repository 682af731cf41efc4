// Stands in for support-v4 LoaderManager (minified names): wraps the platform android.app.LoaderManager; loader id and arguments are dropped as at the call sites.
package com.ralbetec.support.v4.app;

import android.content.Loader;
import android.os.Bundle;

import com.ralbetec.support.v4.a.k;

@SuppressWarnings("deprecation")
public class r {
	private final android.app.LoaderManager manager;

	r(android.app.LoaderManager manager) { this.manager = manager; }

	public <D> void a(final a_2<D> callbacks) {
		manager.initLoader(0, null, new android.app.LoaderManager.LoaderCallbacks<D>() {
			@SuppressWarnings("unchecked")
			public Loader<D> onCreateLoader(int id, Bundle args) { return (Loader<D>) callbacks.a(); }
			public void onLoadFinished(Loader<D> loader, D data) { callbacks.a(data); }
			public void onLoaderReset(Loader<D> loader) { callbacks.b(); }
		});
	}

	/** LoaderCallbacks without their id, args and loader parameters. */
	public interface a_2<D> {
		k<D> a();
		void a(D data);
		void b();
	}
}
