// Stands in for Picasso (minified names) over Picasso 2.5.2: t.a(context) is Picasso.with, a(source) is load, then a(placeholder) and a(imageView) (into).
package com.a.a;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public final class t {
	private final Picasso picasso;

	private t(Picasso picasso) { this.picasso = picasso; }

	public static t a(Context context) { return new t(Picasso.with(context)); }

	public Request a(String path) { return new Request(picasso.load(path)); }
	public Request a(File file) { return new Request(picasso.load(file)); }
	public Request a(Uri uri) { return new Request(picasso.load(uri)); }

	public static final class Request {
		private final RequestCreator creator;

		Request(RequestCreator creator) { this.creator = creator; }

		public Request a(Drawable placeholder) { creator.placeholder(placeholder); return this; }
		public void a(ImageView target) { creator.into(target); }
	}
}
