// Stands in for support-v4 CursorLoader (minified) over the platform android.content.CursorLoader; selection is dropped as at the call sites.
package com.ralbetec.support.v4.a;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class g extends CursorLoader implements k<Cursor> {
	public g(Context context, Uri uri, String[] projection, String sortOrder) {
		super(context, uri, projection, null, null, sortOrder);
	}
}
