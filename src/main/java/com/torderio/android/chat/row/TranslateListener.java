/*
 * Receives the translation of a tapped message, which is the last step of the chain DetectListener
 * starts. It stores the translated text on the owning TextMessageItem and in its TextMessage, and
 * redraws the row's message view only if that view still shows the same message. It then sends the
 * source language, target language, original text and translated text to the logging call.
 */
package com.torderio.android.chat.row;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.TextView;

import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.CustomTypeFaceSpan;
import com.torderio.android.core.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TranslateListener implements Response.Listener<JSONObject> {

    final TextMessageItem owner;
    private final boolean withSender;
    private final TextView textView;

    TranslateListener(TextMessageItem owner, boolean showSender, TextView messageView) {
        this.owner = owner;
        withSender = showSender;
        textView = messageView;
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.d(TextMessageItem.TAG, response.toString());
        try {
            JSONObject data = response.getJSONObject("data");
            JSONArray translations = data.getJSONArray("translations");
            // Uses only the first translation. An empty array or a missing key throws
            // JSONException, and the catch leaves both the message and the row unchanged.
            JSONObject jsonTranslation = translations.getJSONObject(0);
            owner.translatedText = jsonTranslation.getString("translatedText");
            // The model is updated before the recycling check, so the translation is kept even
            // when the view now shows another message.
            owner.message.setText(owner.translatedText);
            // The tag is compared by reference: getView tags the view with the exact TextMessage
            // it bound, so only that same object counts as a match.
            if (textView.getTag() != owner.message) {
                // The row was recycled for another message while the requests ran: it keeps that
                // message's text, and this one shows its translation when it is bound again.
            } else if (withSender) {
                int messageColor;
                if (owner.message.getTextColor().contains("#"))
                    messageColor = ChatColors.parseColor(ChatColors.black);
                else
                    messageColor = ChatColors.parseColor(owner.message.getTextColor());
                // Rebuilds the same "name: text" spans that getView uses, with the translation in
                // place of the text, so the sender prefix keeps its color and bold style.
                String text = owner.message.getFromUserName() + ": " + owner.translatedText;
                SpannableString ss1 = new SpannableString(text);
                ss1.setSpan(new ForegroundColorSpan(owner.color), 0, text.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new ForegroundColorSpan(messageColor), text.indexOf(":") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss1);
            } else {
                textView.setText(owner.translatedText);
            }
            // Logging runs even when the row was recycled; originalText and targetLanguage hold
            // the values from this item's last bind.
            owner.translator.logTranslation(owner.sourceLanguage, owner.targetLanguage, owner.originalText,
                    owner.translatedText, new LogResponseListener(owner), new ErrorLogListener(owner));
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }
}
