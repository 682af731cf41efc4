// Stands in for support-v4 NotificationCompat (minified names) over the platform Notification.Builder and InboxStyle.
package com.ralbetec.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class w {
	public static final class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		public d a(CharSequence title) { builder.setContentTitle(title); return this; }
		public d b(CharSequence text) { builder.setContentText(text); return this; }
		public d c(CharSequence info) { builder.setContentInfo(info); return this; }
		public d a(int icon) { builder.setSmallIcon(icon); return this; }
		public d b(int number) { builder.setNumber(number); return this; }
		/** Unknown setter taking the message id; the builder keeps no such value. */
		public d c(int id) { return this; }
		public d a(boolean ongoing) { builder.setOngoing(ongoing); return this; }
		public d a(Bitmap icon) { builder.setLargeIcon(icon); return this; }
		public d a(long when) { builder.setWhen(when); return this; }
		public d a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
		public d a(e style) { builder.setStyle(style.style); return this; }
		public d a() { builder.setDefaults(Notification.DEFAULT_ALL); return this; }
		public d b() { builder.setAutoCancel(true); return this; }
		public Notification c() { return builder.build(); }
	}

	public static final class e {
		final Notification.InboxStyle style = new Notification.InboxStyle();

		public e a(CharSequence title) { style.setBigContentTitle(title); return this; }
		public e b(CharSequence summary) { style.setSummaryText(summary); return this; }
		public e c(CharSequence line) { style.addLine(line); return this; }
	}
}
