/*
 * Row type for the IMAGE table. ImageDao reads and writes its package-private fields directly,
 * with name as the primary key.
 */
package com.torderio.android.chat.model;

/** An image by name: Base64 PNG data, or for a sticker emoji id its URL. */
public class Image {
    String name, value;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
