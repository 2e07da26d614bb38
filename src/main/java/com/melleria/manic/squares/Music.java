/*
 * Plays short sound effects through one MediaPlayer held by a lazily created singleton shared
 * across the process. MainActivity calls playSound on button presses and passes its onPause,
 * onResume and onDestroy to onPause, onResume and release. onResume replaces the player that
 * onPause stopped.
 */
package com.melleria.manic.squares;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.melleria.manic.R;

public class Music {

    /**
     * Replaced by each sound that plays and by each onResume.
     */
    private MediaPlayer mPlayer;
    private static Music mInstance;

    private Music() {
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }


    /**
     * Creates the instance on first use; every caller then shares its player.
     */
    public static Music instance() {
        if (mInstance == null) {
            mInstance = new Music();
        }
        return mInstance;
    }

    /**
     * Does nothing when volume is off in Settings or a sound is still playing, so a second tap
     * during a sound is dropped rather than cutting in.
     */
    public void playSound(Context ctx, SoundPack type) {
        try {
            if (Settings.getInstance().isVolumeEnabled(ctx)) {
                if (mPlayer != null && !mPlayer.isPlaying()) {
                    int resID;
                    // BUTTON falls through to the default case, as would any other value.
                    switch (type) {
                        case SLIDE: {
                            resID = R.raw.slide;
                        }
                        break;
                        case WIN: {
                            resID = R.raw.win;
                        }
                        break;
                        default:
                            resID = R.raw.button;
                            break;
                    }
                    // Each sound gets a newly created player, and the previous one is released. The
                    // completion listener resets it so that isPlaying is false for the next call.
                    mPlayer.release();
                    mPlayer = MediaPlayer.create(ctx, resID);
                    mPlayer.start();

                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mPlayer != null) {
                                mPlayer.reset();
                            }
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Playback errors are only logged, so a failing sound does not interrupt the game.
            ex.printStackTrace();
        }
    }

    /**
     * Stops a sound that is still playing before releasing the player.
     */
    public void release() {
        try {
            if (mPlayer != null) {
                // A player that the completion listener reset is idle, where stop would throw.
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A new player is created because onPause stopped the previous one, which is released.
     */
    public void onResume() {
        try {
            if (mPlayer != null) {
                mPlayer.release();
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions from stop, such as on an idle player that the completion listener reset, are
     * logged and ignored.
     */
    public void onPause() {
        try {
            if (mPlayer != null) {
                mPlayer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Selects which raw resource playSound plays.
     */
    public enum SoundPack {
        BUTTON,
        SLIDE,
        WIN
    }
}
