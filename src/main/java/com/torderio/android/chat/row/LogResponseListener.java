/*
 * Success side of the translation-logging call made by TranslateListener: it writes the server's
 * JSON reply to the debug log under TextMessageItem's tag and changes nothing else.
 */
package com.torderio.android.chat.row;

import android.util.Log;

import com.torderio.android.core.volley.Response;

import org.json.JSONObject;

final class LogResponseListener implements Response.Listener<JSONObject> {
    final TextMessageItem owner;

    LogResponseListener(TextMessageItem owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(TextMessageItem.TAG, response.toString());
    }
}
