// Stands in for the Facebook SDK 3.x SessionState .
package com.facebook;

public enum SessionState {
	/**
	 * Only three states exist; the SDK also has OPENING, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED
	 * and others.
	 */
	CREATED, OPENED, CLOSED;

	public boolean isOpened() { return this == OPENED; }
}
