/*
 * Plays one voice clip at a time from a URL and mirrors its progress on a ProgressPieView. A
 * single shared instance holds the current MediaPlayer and the Activity. withActivity must run
 * before play, because the progress and completion callbacks use that Activity. play stops any
 * current clip, prepares and starts the new one, and a Timer then posts position updates to the UI
 * thread; completion or stop resets the button and releases the player.
 */
package com.torderio.android.chat.util;

import android.app.Activity;
import android.media.MediaPlayer;

import com.torderio.android.chat.widget.ProgressPieView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoicePlayer {

    private MediaPlayer mediaPlayer;
    private Activity activity;
    private static VoicePlayer instance;

    /**
     * Checks once without the lock and again inside it, so a caller that finds no instance only
     * creates one if no other caller did so first.
     */
    private static VoicePlayer getInstance() {
        if (instance == null) {
            synchronized (VoicePlayer.class) {
                if (instance == null) {
                    instance = new VoicePlayer();
                }
            }
        }
        return instance;
    }

    private VoicePlayer withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    private void play(String strVoiceUrl, final ProgressPieView voicePlayButton) {
        if (mediaPlayer != null) {
            // Stopping here resets the button passed in, which is the new clip's button, and
            // releases the old player before a new one replaces it.
            VoicePlayer.this.stop(voicePlayButton);
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    final int duration = mediaPlayer.getDuration();
                    // The pie's maximum is the clip length in milliseconds, so the progress values
                    // set below are positions within the clip.
                    voicePlayButton.setMax(duration);
                    // This gives about 100 progress ticks per clip: a 30000 ms clip updates every
                    // 300 ms. A clip under 100 ms or of unknown length (-1) gives no period, and
                    // gets no ticks.
                    final int updatePeriod = duration / 100;
                    if (updatePeriod <= 0) {
                        return;
                    }
                    final Timer timer = new Timer();
                    // The first tick comes 100 ms after preparation, then one per period.
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on a background thread, so the view update is posted
                            // to the activity's UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Once this clip's player is stopped or replaced, the timer
                                    // ends with it.
                                    if (mediaPlayer != mp) {
                                        timer.cancel();
                                        return;
                                    }
                                    int currentPosition = mediaPlayer.getCurrentPosition();
                                    // Positions beyond the reported duration are not shown, so the
                                    // pie never goes past its maximum.
                                    if (currentPosition <= duration) {
                                        voicePlayButton.setProgress(currentPosition);
                                    }
                                }
                            });
                        }
                    }, 100, updatePeriod);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Content description, zero progress and the play icon mark the button as
                    // ready to play again.
                    voicePlayButton.setContentDescription("stop");
                    voicePlayButton.setProgress(0);

                    voicePlayButton.setImageResource(activity.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", activity.getPackageName()));
                    // After this, the next timer tick sees that its player is gone and ends the timer.
                    VoicePlayer.this.stop(voicePlayButton);
                }
            });

            mediaPlayer.setDataSource(strVoiceUrl);
            // prepare() blocks until the source is ready and can throw IOException for an
            // unreachable source, which the handler below deals with.
            mediaPlayer.prepare();
            mediaPlayer.start();

        } catch (IOException e) {
            e.printStackTrace();
            // The failed player is released; setting it to null keeps the next play() from
            // calling stop() on it.
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Resets the given button to zero progress and the play icon, then stops and frees the player;
     * a player must exist when this is called, since mediaPlayer is used without a null check.
     */
    public final void stop(final ProgressPieView voicePlayButton) {
        voicePlayButton.setProgress(0);
        voicePlayButton.setImageResource(activity.getResources().getIdentifier("com_torderio_ic_play_voice", "drawable", activity.getPackageName()));
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
