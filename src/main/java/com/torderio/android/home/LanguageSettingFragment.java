/*
 * Shows a full-screen settings dialog with a back button and a spinner of languages loaded from
 * daoManager. createContentView builds the views in code. onActivityCreated needs those views to
 * exist; it fills the spinner and preselects the entry whose code matches the session language,
 * recording its index in selectedPosition. When the user picks a different entry, onItemSelected
 * saves the new code to sessionManager, applies the locale and restarts the host activity with its
 * own intent so the screen reloads in that language.
 */
package com.torderio.android.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderio.android.chat.model.Language;
import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.home.adapters.LanguageAdapter;

import java.util.ArrayList;

public final class LanguageSettingFragment extends AvatarOverlayDialog implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {
    private Spinner languageSpinner;
    private ImageView backIcon;
    private ArrayList<Language> languages;
    /**
     * Index of the language currently in effect. onItemSelected compares against it, so the
     * spinner's callbacks for the entry already shown do nothing. It stays at its default of 0
     * when no code matches the session language.
     */
    private int selectedPosition;

    public static LanguageSettingFragment newInstance() {
        return new LanguageSettingFragment();
    }

    @Override
    protected final View createContentView() {
        int _48dp = DeviceUtils.dpToPx(context, 48);
        int _36dp = DeviceUtils.dpToPx(context, 36);
        int _8dp = DeviceUtils.dpToPx(context, 8);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setBackgroundColor(Color.parseColor("#f4f4f6"));
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backIcon = new ImageView(context);
        // The layout rules below refer to views by getId(), so each view that another rule points
        // at is given an id before it is referenced.
        DrawableUtils.setUniqueId(backIcon);
        DrawableUtils.setImageByName(backIcon, daoManager, "btn_menu_back.png");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(_48dp, _36dp);
        layoutParams.setMargins(_8dp, _8dp, 0, 0);
        backIcon.setLayoutParams(layoutParams);
        backIcon.setClickable(true);
        backIcon.setOnClickListener(this);

        View bottomLine = new View(context);
        DrawableUtils.setUniqueId(bottomLine);
        bottomLine.setBackgroundColor(Color.parseColor("#e8eaf1"));
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1));
        layoutParams.setMargins(0, _8dp, 0, 0);
        layoutParams.addRule(RelativeLayout.BELOW, backIcon.getId());
        bottomLine.setLayoutParams(layoutParams);

        TextView languageLabel = new TextView(context);
        DrawableUtils.setUniqueId(languageLabel);
        languageLabel.setText(daoManager.getStringByKey("language", language));
        languageLabel.setTextColor(Color.parseColor("#292f33"));
        languageLabel.setTextSize(16);
        languageLabel.setGravity(Gravity.CENTER_VERTICAL);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _48dp);
        layoutParams.setMargins(_8dp, _8dp, 0, 0);
        layoutParams.addRule(RelativeLayout.BELOW, bottomLine.getId());
        languageLabel.setLayoutParams(layoutParams);

        languageSpinner = new Spinner(context);
        DrawableUtils.setUniqueId(languageSpinner);
        languageSpinner.setMinimumWidth(DeviceUtils.dpToPx(context, 96));
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, _48dp);
        layoutParams.setMargins(0, _8dp, _8dp, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Pinned to the right edge with its bottom aligned to the label's bottom, so the spinner
        // and the label share the 48dp row under the divider.
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, languageLabel.getId());
        languageSpinner.setLayoutParams(layoutParams);
        languageSpinner.setOnItemSelectedListener(this);

        relativeLayout.addView(backIcon);
        relativeLayout.addView(bottomLine);
        relativeLayout.addView(languageLabel);
        relativeLayout.addView(languageSpinner);
        return relativeLayout;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configManager.trackScreen("setting");
        // add languages
        String code = sessionManager.getLang();
        // The adapter receives this same list, so a spinner position in onItemSelected indexes
        // straight into languages.
        languages = new ArrayList<Language>();
        languages.addAll(daoManager.getListLanguage());
        languageSpinner.setAdapter(new LanguageAdapter(context, languages));
        int language_size = languages.size();
        // Linear search by code. On the first match the spinner moves there and the locale is
        // reapplied; with no match nothing is selected here.
        if (language_size > 0) {
            for (int i=0; i<language_size; i++) {
                if (code.equals(languages.get(i).getCode())) {
                    selectedPosition = i;
                    languageSpinner.setSelection(i);
                    AppUtils.setAppLocale(code, context);
                    break;
                }
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Only the back icon registers this listener, so other views never reach this check.
        if (v == backIcon) {
            dismiss();
        }
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // This runs only when the position actually changes. The host's intent is handed to
        // startActivity() before the host is finished.
        if (selectedPosition != position) {
            String code = languages.get(position).getCode();
            sessionManager.setLang(code);
            AppUtils.setAppLocale(code, context);
            // Reusing the activity's own intent reopens the same screen, now under the locale just
            // set.
            startActivity(this.getActivity().getIntent());
            this.getActivity().finish();
        }
    }

    /**
     * Nothing is done when the selection is cleared, so the stored language stays as it was.
     */
    @Override
    public final void onNothingSelected(AdapterView<?> arg0) {
    }
}
