/*
 * Lets a list item report a title and an integer kind.
 */
package com.torderio.android.chat.sticker.adapters;

public interface ListEntry {
    public abstract String getTitle();

    public abstract int getKind();
}
