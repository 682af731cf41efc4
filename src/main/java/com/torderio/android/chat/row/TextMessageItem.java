/*
 * Renders one text chat message as a list row and translates it when the row is tapped. getView
 * builds or reuses a RelativeLayout holding message, like, time and error views, fills them from
 * the TextMessage, and attaches a click listener that calls detectAndTranslate. The translation
 * runs as a chain of callbacks in this package: DetectListener stores the detected language and
 * requests the translation, and TranslateListener writes the result into the message and the row
 * and then logs it. Those callbacks share state through this item's package-private fields, which
 * both getView and the listeners write.
 */
package com.torderio.android.chat.row;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Event;
import com.torderio.android.chat.model.Message;
import com.torderio.android.chat.model.TextMessage;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.chat.util.ChatColors;
import com.torderio.android.chat.widget.CustomTypeFaceSpan;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.volley.Response;

import java.util.Locale;

import org.json.JSONObject;

public final class TextMessageItem extends MessageRenderer {

    /**
     * Log tag shared with the listener classes; DetectListener also passes it to
     * ApiClient.translateText.
     */
    protected static final String TAG = TextMessageItem.class.getSimpleName();
    /**
     * Set from the message text on every bind; TranslateListener passes it to logTranslation as
     * the text before translation.
     */
    String originalText;
    private final boolean showSender;
    private final boolean isOwn;
    private final DaoManager daoManager;
    final ApiClient translator;
    final Context context;
    private final String userLanguage;

    /**
     * Row color for the sender-name span and the message view's initial text color;
     * TranslateListener reads it to rebuild the sender span.
     */
    final int color;
    /**
     * Shared with the listeners: TranslateListener replaces its text with the translation, and the
     * row's message view is tagged with this exact object so a late callback can tell whether the
     * row still shows it.
     */
    TextMessage message;
    /**
     * Written by DetectListener from the detection reply and read by TranslateListener for
     * logging; it stays null until a detection succeeds.
     */
    String sourceLanguage;
    /**
     * Set on each bind from the default locale's language code, for example "en", and passed on
     * only to logTranslation.
     */
    String targetLanguage;
    String translatedText;

    public TextMessageItem(Context context, TextMessage message, int color, boolean showSender,
                           boolean isOwn, DaoManager daoManager) {
        this.message = message;
        this.context = context;
        this.color = color;
        this.showSender = showSender;
        this.isOwn = isOwn;
        this.daoManager = daoManager;
        // The preference language only picks the localized "sending" label; the time text and the
        // translation do not use it.
        this.userLanguage = AppPreferences.getInstance().init(context).getLang();
        // Only TranslateListener uses this instance, to log finished translations; detection and
        // translation go through static ApiClient calls.
        this.translator = ApiClient.getInstance().init(context);
    }

    @Override
    public int getViewType() {
        return MessageViewType.TYPE_TEXT.ordinal();
    }

    @Override
    public View getView(View convertView) {

        final ViewHolder holder;

        // Set layout
        if (convertView == null) {
            // A new row is built only when no view is handed in for reuse. A reused view carries
            // its ViewHolder in its tag, so its children are reached without lookups.
            RelativeLayout layout = new RelativeLayout(this.context);
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            // Bottom padding of 8dp separates consecutive rows.
            layout.setPadding(0, 0, 0, AppUtils.dpToPx(this.context, 8));

            holder = new ViewHolder();

            // Init time text view
            holder.timeView = new TextView(this.context);
            RelativeLayout.LayoutParams timeLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The time sits at the top right, and the message view is laid out to its left further
            // down.
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            timeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            timeLayoutParams.rightMargin = AppUtils.dpToPx(this.context, 8);
            timeLayoutParams.topMargin = AppUtils.dpToPx(this.context, 8);
            holder.timeView.setLayoutParams(timeLayoutParams);
            holder.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.timeView.setTextColor(ChatColors.parseColor(ChatColors.gray));
            // The message view's LEFT_OF rule reads this id through getId(), so the id must be
            // assigned before that rule is added.
            AppUtils.assignViewId(holder.timeView);

            // Init error view
            holder.errorView = new ImageView(this.context);
            RelativeLayout.LayoutParams errorLayoutParams = new RelativeLayout.LayoutParams(
                    AppUtils.dpToPx(this.context, 24),
                    AppUtils.dpToPx(this.context, 24));
            errorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The error icon shares the right-hand column with the time; every status branch below
            // shows exactly one of the two.
            errorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            errorLayoutParams.rightMargin = AppUtils.dpToPx(this.context, 8);
            holder.errorView.setLayoutParams(errorLayoutParams);
            // The icon is decoded from the image DaoManager stores under this name, once for each
            // newly built row rather than on every bind.
            holder.errorView.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager.getImageByName("ic_error.png")));
            holder.errorView.setVisibility(View.GONE);
            AppUtils.assignViewId(holder.errorView);

            // Init message text view
            holder.messageView = new TextView(this.context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.leftMargin = AppUtils.dpToPx(this.context, 8);
            layoutParams.topMargin = AppUtils.dpToPx(this.context, 8);
            layoutParams.rightMargin = AppUtils.dpToPx(this.context, 8);
            // LEFT_OF the time view makes long text wrap before the time column instead of running
            // under it.
            layoutParams.addRule(RelativeLayout.LEFT_OF, holder.timeView.getId());
            holder.messageView.setLayoutParams(layoutParams);
            holder.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            holder.messageView.setTextColor(this.color);
            AppUtils.assignViewId(holder.messageView);

            holder.likeView = new ImageView(this.context);
            RelativeLayout.LayoutParams layoutParamsLike = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsLike.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Aligned to the message view's top, so with a sender the like icon starts on the same
            // line as the name.
            layoutParamsLike.addRule(RelativeLayout.ALIGN_TOP, holder.messageView.getId());
            holder.likeView.setLayoutParams(layoutParamsLike);
            holder.likeView.setImageBitmap(AppUtils.decodeBase64Bitmap(daoManager.getImageByName("chat_like_large.png")));
            holder.likeView.setVisibility(View.GONE);

            // RelativeLayout draws its children in the order they are added, so the error view is
            // drawn on top where views overlap.
            layout.addView(holder.messageView);
            layout.addView(holder.likeView);
            layout.addView(holder.timeView);
            layout.addView(holder.errorView);
            convertView = layout;

            // The else branch reads this holder back when the row is recycled.
            convertView.setTag(holder);
        } else {
            // The cast needs a convertView that the branch above built; a view built for another
            // row type would throw ClassCastException.
            holder = (ViewHolder) convertView.getTag();
        }

        // Read again on every bind because the item may have been translated since the last one,
        // in which case this is the translated text.
        originalText = message.getText();
        // Only the logging call uses this value.
        targetLanguage = Locale.getDefault().getLanguage();
        // Names the message that the row shows now, for a translation that comes in late.
        holder.messageView.setTag(message);
        if (!showSender) {
            // "(v)", matched case-insensitively, marks a like: without a sender the row shows the
            // like icon in place of the text.
            if (message.getText().equalsIgnoreCase("(v)")) {
                holder.messageView.setVisibility(View.GONE);
                holder.likeView.setVisibility(View.VISIBLE);
                // A like has nothing to translate; a recycled row drops the listener of its last text.
                convertView.setOnClickListener(null);
            } else {
                int messageColor;
                // A color string containing "#" falls back to black; any other value is resolved
                // by ChatColors.parseColor.
                if (message.getTextColor().contains("#"))
                    messageColor = ChatColors.parseColor(ChatColors.black);
                else
                    messageColor = ChatColors.parseColor(message.getTextColor());
                holder.messageView.setVisibility(View.VISIBLE);
                holder.likeView.setVisibility(View.GONE);
                String text = message.getText();
                holder.messageView.setText(text);
                holder.messageView.setTextColor(messageColor);
                // The listener reads message.getText() at tap time, so a second tap after a
                // translation sends the translated text to detection.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        detectAndTranslate(message.getText(), holder.messageView, false);
                    }
                });
            }
        } else {
            // Set message text; a recycled row may have hidden the view for a like without sender.
            holder.messageView.setVisibility(View.VISIBLE);
            if (message.getText().equalsIgnoreCase("(v)")) {
                // With a sender, a like shows only the sender's name, bold and in the row color,
                // next to the like icon.
                String text = message.getFromUserName();
                SpannableString ss1 = new SpannableString(text);
                ss1.setSpan(new ForegroundColorSpan(this.color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setText(ss1);
                holder.likeView.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(null);
            } else {
                int messageColor;
                if (message.getTextColor().contains("#"))
                    messageColor = ChatColors.parseColor(ChatColors.black);
                else
                    messageColor = ChatColors.parseColor(message.getTextColor());
                // Example: sender "Ann" and text "hi" give "Ann: hi". The first colon is at index
                // 3, so characters 0–3 get the row color and bold, and 4–7 (" hi") get the message
                // color. A colon inside the name moves this split to the name's own colon.
                String text = message.getFromUserName() + ": " + message.getText();
                SpannableString ss1 = new SpannableString(text);
                ss1.setSpan(new ForegroundColorSpan(this.color), 0, text.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new CustomTypeFaceSpan("", Typeface.DEFAULT_BOLD), 0, text.indexOf(":"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss1.setSpan(new ForegroundColorSpan(messageColor), text.indexOf(":") + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.messageView.setText(ss1);
                holder.likeView.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // true makes TranslateListener put the sender prefix back in front of the
                        // translation.
                        detectAndTranslate(message.getText(), holder.messageView, true);
                    }
                });
            }
        }

        // Set link clickable
        Linkify.addLinks(holder.messageView, Linkify.ALL);

        // Set time
        if (isOwn) {
            // Status 1: still sending, status 2: sending failed
            if (message.getStatus() == 1) {
                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
                // The label comes from DaoManager in the preference language, not the device
                // locale.
                holder.timeView.setText(daoManager.getStringByKey("sending", userLanguage));
            } else if (message.getStatus() == 2) {
                holder.timeView.setVisibility(View.GONE);
                holder.errorView.setVisibility(View.VISIBLE);
                holder.errorView.setClickable(true);
                // The retry listener is attached only for failed own messages. In the dialog,
                // choice 0 posts a resend event and choice 1 posts a delete event, both carrying
                // this item's message; any other choice does nothing.
                holder.errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChatDialogs.showResendDeleteDialog(context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        EventBus.getInstance().post(new Event.ResendMessageEvent(message));
                                        break;
                                    case 1:
                                        EventBus.getInstance().post(new Event.DeleteMessageEvent(message));
                                        break;
                                }
                            }
                        });
                    }
                });

            } else {

                holder.timeView.setVisibility(View.VISIBLE);
                holder.errorView.setVisibility(View.GONE);
                // A sent message shows its ISO timestamp converted to a relative time.
                holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(message.getTimestamp())));
            }
            // Own messages get a smoke-white background and others plain white. Each bind sets one
            // of the two, so a recycled row never keeps the wrong background.
            convertView.setBackgroundColor(ChatColors.parseColor(ChatColors.smokeWhite));
        } else {

            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            // A recycled row may have shown an own failed message's error icon in place of the time.
            holder.timeView.setVisibility(View.VISIBLE);
            holder.errorView.setVisibility(View.GONE);
            // Received messages have no sending status, so they always show the relative time.
            holder.timeView.setText(AppUtils.getRelativeTime(AppUtils.parseIsoTimestamp(message.getTimestamp())));
        }
        return convertView;
    }

    /**
     * This is the same TextMessage object whose text a finished translation replaces.
     */
    @Override
    public Message getMessage() {
        return message;
    }

    /**
     * Starts the chain: the text goes to language detection, and on success DetectListener
     * requests the translation with the same view and sender flag. A failed detection only shows a
     * toast.
     */
    private void detectAndTranslate(String text, TextView messageView, boolean showSender) {
        ApiClient.detectLanguage(text, createDetectListener(messageView, showSender), createDetectErrorListener());
    }

    /**
     * Builds the same listener types that DetectListener creates directly; each keeps this item as
     * its owner so it can read and write the shared fields.
     */
    private Response.Listener<JSONObject> createTranslateListener(final TextView messageView, final boolean showSender) {
        return new TranslateListener(this, showSender, messageView);
    }

    private Response.ErrorListener createTranslateErrorListener() {
        return new TranslateErrorListener(this);
    }

    private Response.Listener<JSONObject> createDetectListener(final TextView messageView, final boolean showSender) {
        return new DetectListener(this, messageView, showSender);
    }

    private Response.ErrorListener createDetectErrorListener() {
        return new DetectErrorListener(this);
    }

    /**
     * Builds the listener pair TranslateListener passes to logTranslation: the success side logs
     * the reply and the error side prints the stack trace.
     */
    private Response.Listener<JSONObject> createLogResponseListener() {
        return new LogResponseListener(this);
    }

    private Response.ErrorListener createErrorLogListener() {
        return new ErrorLogListener(this);
    }

    /**
     * Holds the four child views of one row layout and is stored in the row's tag, so a recycled
     * row reaches them without searching the hierarchy.
     */
    private final class ViewHolder {
        private TextView messageView;
        private TextView timeView;
        private ImageView errorView;
        private ImageView likeView;
    }
}
