/*
 * Reads an XML document whose root is a map element and returns, in document order, the text of
 * each string element directly inside it. The public readStringList opens a pull parser on the
 * stream and walks the root's children, while skip passes over any other child element together
 * with its whole subtree. The private helpers repeat single steps of that walk on a parser the
 * caller has already positioned.
 */
package com.torderio.android.chat.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class StringMapParser {

    /**
     * A null namespace makes each require() call match the tag name in any namespace.
     */
    private static final String xmlNamespace = null;

    public static List<String> readStringList(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, tags are matched by their plain names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding leaves the parser to detect the character set from the stream.
            parser.setInput(in, null);
            // Moves to the root tag past any leading whitespace; the require below then fails
            // unless that root is named map.
            parser.nextTag();
            List<String> result = new ArrayList<>();
            parser.require(XmlPullParser.START_TAG, xmlNamespace, "map");
            // The first END_TAG reached at this level is the closing map tag, which ends the loop;
            // text and other events between children are passed over by the continue.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = parser.getName();
                if (name.equals("string")) {
                    parser.require(XmlPullParser.START_TAG, xmlNamespace, "string");
                    String key = "";
                    // An empty element such as <string/> yields the empty string, while an element
                    // holding a child tag instead of text fails the END_TAG check below with an
                    // XmlPullParserException.
                    if (parser.next() == XmlPullParser.TEXT) {
                        key = parser.getText();
                        parser.nextTag();
                    }
                    parser.require(XmlPullParser.END_TAG, xmlNamespace, "string");
                    result.add(key);
                } else {
                    skip(parser);
                }
            }
            return result;
        } finally {
            // The stream is closed on both return and exception, so the caller does not close it.
            in.close();
        }
    }

    private static List<String> readStringList(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<String> result = new ArrayList<>();
        parser.require(XmlPullParser.START_TAG, xmlNamespace, "map");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equals("string")) {
                parser.require(XmlPullParser.START_TAG, xmlNamespace, "string");
                String key = "";
                if (parser.next() == XmlPullParser.TEXT) {
                    key = parser.getText();
                    parser.nextTag();
                }
                parser.require(XmlPullParser.END_TAG, xmlNamespace, "string");
                result.add(key);
            } else {
                skip(parser);
            }
        }
        return result;
    }

    private static String readStringValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, xmlNamespace, "string");
        String key = "";
        if (parser.next() == XmlPullParser.TEXT) {
            key = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, xmlNamespace, "string");
        return key;
    }

    /**
     * Returns the element's text, or the empty string when the next event is not text.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Example: on <a> in <a><b/></a>, the start of b raises depth to 2, its end drops it to 1,
        // and </a> drops it to 0, leaving the parser on </a> so the caller's next() moves past it.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
