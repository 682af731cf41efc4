// Stands in for support-v4 CursorAdapter (minified names) over the platform android.widget.CursorAdapter.
package com.ralbetec.support.v4.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class c extends CursorAdapter {
	protected Context d;

	public c(Context context, Cursor cursor, int flags) { super(context, cursor, flags); d = context; }

	public View newView(Context context, Cursor cursor, ViewGroup parent) { return a(context, parent); }
	/** newView without its cursor. */
	public abstract View a(Context context, ViewGroup parent);
	public void bindView(View view, Context context, Cursor cursor) { a(view, context, cursor); }
	public abstract void a(View view, Context context, Cursor cursor);
	public Cursor b(Cursor cursor) { return swapCursor(cursor); }
	public Cursor a() { return getCursor(); }
}
