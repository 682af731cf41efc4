// Stands in for the Facebook SDK 3.x SessionState (minified names): a() is isOpened.
package com.ralbetec.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean a() { return this == OPENED; }
}
