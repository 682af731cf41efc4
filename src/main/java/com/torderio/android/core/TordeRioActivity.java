package com.torderio.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.torderio.android.chat.ChatListFragment;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.home.LoginFragment;
import com.torderio.android.home.LoginPagerDialog;
import com.torderio.android.home.UpdateInfoDialog;
import com.torderio.android.leaderboard.LeaderboardDialog;
import com.torderio.android.media.MediaTabsFragment;

/**
 * Hosts the SDK's screens. Shows the entry dialog that the extra "com.torderio.android.DialogType"
 * names (HOME, CHAT, LEADERBOARD or MEDIA) and finishes when an entry dialog posts FinishTordeRioActivity,
 * giving the floating button back.
 */
public class TordeRioActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        String type = getIntent().getStringExtra("com.torderio.android.DialogType");
        AppPreferences session = AppPreferences.getInstance().init(this);
        DialogFragment dialog;
        if ("HOME".equals(type) && !session.isLoggedIn()) {
            // Sign in through the companion app when it is there, else on the SDK's own forms.
            dialog = AppUtils.isPackageInstalled(this, "com.ralbetec.torderio")
                    ? LoginFragment.newInstance() : LoginPagerDialog.newInstance();
            type = "LOGIN_WITH_TORDERIO";
        } else if (session.isFromGameSdk() && TextUtils.isEmpty(session.getAccessToken())) {
            // A game-SDK account kept without a token (no email, or a password to set) is completed first, whatever the screen.
            dialog = UpdateInfoDialog.newInstance(session.getGameSdkAccessToken(), session.getEmailFromGameSdk(),
                    session.shouldUpdatePassword(), session.getUsernameFromGameSdk(), session.isFromGameSdk());
        } else if ("HOME".equals(type)) {
            dialog = HomeFragment.newInstance();
        } else if ("CHAT".equals(type)) {
            dialog = ChatListFragment.newInstance();
        } else if ("LEADERBOARD".equals(type)) {
            dialog = LeaderboardDialog.newInstance();
        } else if ("MEDIA".equals(type)) {
            dialog = MediaTabsFragment.newInstance();
        } else {
            finish();
            return;
        }
        // A rebuilt activity gets its screen back from its saved state.
        if (savedInstanceState == null) {
            dialog.show(getFragmentManager().beginTransaction(), type);
        }
    }

    public void onEventMainThread(TordeRioEvent.FinishTordeRioActivity event) {
        EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
        finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
