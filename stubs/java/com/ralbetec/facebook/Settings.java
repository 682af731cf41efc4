// Stands in for the Facebook SDK 3.x Settings (minified): the stand-in logs nothing, so a logging behaviour changes nothing.
package com.ralbetec.facebook;

public final class Settings {
	public static void a(LoggingBehavior behavior) { }
}
