/*
 * Adds nothing to bolts.Capture and behaves exactly as that class does.
 */
package com.torderio.android.core.bolts;

public class Capture<T> extends bolts.Capture<T> {
}
