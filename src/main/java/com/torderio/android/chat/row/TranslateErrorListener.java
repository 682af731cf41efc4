/*
 * Handles a failed translation request sent by DetectListener: it prints the stack trace and shows
 * a short toast through the owner's context, and the message text and the row stay unchanged.
 */
package com.torderio.android.chat.row;

import android.widget.Toast;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class TranslateErrorListener implements Response.ErrorListener {
    final TextMessageItem owner;

    TranslateErrorListener(TextMessageItem owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(owner.context, "Translate error", Toast.LENGTH_SHORT).show();
    }
}
