/*
 * Receives the language-detection response for a tapped message and records the detected language
 * on the owning TextMessageItem. It then requests the translation, passing the row's view and
 * sender flag on to a TranslateListener.
 */
package com.torderio.android.chat.row;

import android.util.Log;
import android.widget.TextView;

import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DetectListener implements Response.Listener<JSONObject> {

    final TextMessageItem owner;
    private final TextView textView;
    private final boolean withSender;

    DetectListener(TextMessageItem owner, TextView messageView, boolean showSender) {
        this.owner = owner;
        textView = messageView;
        withSender = showSender;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(TextMessageItem.TAG, response.toString());
        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray detections = data.getJSONArray("detections");
            // Takes the first candidate of the first detection. An empty array or a missing key
            // throws JSONException, which ends the chain here without any translation.
            JSONArray candidates = detections.getJSONArray(0);
            JSONObject candidate = candidates.getJSONObject(0);
            owner.sourceLanguage = candidate.getString("language");
            // The current message text is sent, and TranslateListener later overwrites that same
            // text with the result.
            ApiClient.translateText(TextMessageItem.TAG, owner.message.getText(),
                    new TranslateListener(owner, withSender, textView), new TranslateErrorListener(owner));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
