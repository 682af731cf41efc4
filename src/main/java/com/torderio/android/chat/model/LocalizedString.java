/*
 * Plain record that LocalizedStringDao fills and saves through its package-private fields.
 */
package com.torderio.android.chat.model;

/** A UI text by key and language code, from the server's strings file. */
public class LocalizedString {
    Long id;
    String key, lang, value;
}
