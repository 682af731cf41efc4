/*
 * Adds a text body and its colour string to a Message; both stay null until set, and neither is
 * format-checked.
 */
package com.torderio.android.chat.model;

/** Text message; the colour is hex without '#', e.g. "000000". */
public class TextMessage extends Message {
    private String text, textColor;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getTextColor() { return textColor; }
    public void setTextColor(String textColor) { this.textColor = textColor; }
}
