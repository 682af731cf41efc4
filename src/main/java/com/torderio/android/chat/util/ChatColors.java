/*
 * Holds the chat's colors as hex strings and turns a six-digit hex string into an opaque color
 * int.
 */
package com.torderio.android.chat.util;

/**
 * Chat colors.
 */
public final class ChatColors {

    public static final String silverGray = "#d8d8d8";
    public static final String gray = "8E8E93";
    public static final String white = "ffffff";
    public static final String black = "000000";
    public static final String shadowBlack = "000000";
    public static final String paleGray = "f3f3f3";
    public static final String blue = "1d67f1";
    public static final String darkBlue = "0000cc";
    public static final String red = "d81e3d";
    public static final String green = "009900";
    public static final String orange = "f59105";
    public static final String purple = "9900cc";
    public static final String smokeWhite = "f0f3f6";
    public static final String translucentCyan = "#88C4EEFD";

    // Parses an RRGGBB hex string into an opaque ARGB color.
    public static int parseColor(String colorString) {
        // Subtracting 0x1000000 from a 24-bit value sets the top byte to 0xFF in two's complement,
        // for example "1d67f1" gives 0x1D67F1 minus 0x1000000, which is the int 0xFF1D67F1.
        return Integer.parseInt(colorString, 16) - 16777216;
    }
}
