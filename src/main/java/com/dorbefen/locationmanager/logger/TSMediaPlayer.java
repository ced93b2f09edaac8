package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's debug sounds.
 */
public class TSMediaPlayer {
    private static TSMediaPlayer instance;

    /**
     * @return the single instance
     */
    public static synchronized TSMediaPlayer getInstance() {
        if (instance == null) {
            instance = new TSMediaPlayer();
        }
        return instance;
    }

    /**
     * Plays the app's raw sound resource of the given name; a name with no resource plays nothing.
     * @param context Application context
     * @param sound the name of the raw resource
     */
    public void debug(Context context, String sound) {
        // getIdentifier returns 0 when the app has no raw resource of that name.
        int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        if (resId == 0) {
            return;
        }
        // create returns null when the resource cannot be prepared.
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) {
            TSLog.logger.warn(TSLog.warn("Failed to play sound: " + sound));
            return;
        }
        // The player is not kept anywhere, so it releases itself when playback ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
