// Stands in for the Facebook SDK 3.x Settings: the stand-in logs nothing, so a logging behaviour changes nothing.
package com.facebook;

public final class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) { }
}
