package com.torderio.android.core.bolts;

public class g<T> extends Capture<T> {
}
