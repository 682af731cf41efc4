/*
 * Handles a failed language-detection request started by a tapped TextMessageItem row: it prints
 * the stack trace and shows a short toast through the owner's context, and no translation request
 * follows.
 */
package com.torderio.android.chat.row;

import android.widget.Toast;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class DetectErrorListener implements Response.ErrorListener {
    final TextMessageItem owner;

    DetectErrorListener(TextMessageItem owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        Toast.makeText(owner.context, "Translate error", Toast.LENGTH_SHORT).show();
    }
}
