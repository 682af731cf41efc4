/*
 * A full-screen label stands in for the game. The SDK is started only after setContentView and
 * destroyed before super.onDestroy, so it starts once the game's content is set and is shut down
 * before the activity's own teardown.
 */
package com.torderio.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.torderio.android.core.TordeRioSDK;

/** The example host: a game screen that starts the SDK for its game-SDK player and shuts it down with itself. */
public class GameActivity extends Activity {
    /** The player as the game's own SDK hands it over. */
    public static String userInfo = "{\"email\":\"player@example.test\",\"username\":\"player1\",\"access_token\":\"game-sdk-token-1\",\"require_update_password\":false}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Example game");
        game.setGravity(Gravity.CENTER);
        game.setBackgroundColor(Color.rgb(40, 90, 60));
        game.setTextColor(Color.WHITE);
        setContentView(game);
        // The static userInfo is read at creation and is not final, so a test can assign another
        // player before building the activity; CHAT and LEADERBOARD are the features asked for by
        // name.
        TordeRioSDK.getInstance().initTordeRioSDK(this, new String[] {"CHAT", "LEADERBOARD"}, userInfo);
    }

    @Override
    protected void onDestroy() {
        TordeRioSDK.getInstance().destroy();
        super.onDestroy();
    }
}
