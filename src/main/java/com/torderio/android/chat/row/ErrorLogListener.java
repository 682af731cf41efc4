/*
 * Error side of the translation-logging call made by TranslateListener: a failed log request only
 * prints its stack trace, and nothing reaches the user.
 */
package com.torderio.android.chat.row;

import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

final class ErrorLogListener implements Response.ErrorListener {
    final TextMessageItem owner;

    ErrorLogListener(TextMessageItem owner) {
        this.owner = owner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
