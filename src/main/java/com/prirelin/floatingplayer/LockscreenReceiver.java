/*
 * Pauses or resumes the video view held by FloatingService when the screen turns off or the user
 * unlocks the device. The boolean preference "preference_pause_on_lock", which defaults to false,
 * controls both actions. When the screen turns off, a YouTube video is paused even if that
 * preference is off.
 */
package com.prirelin.floatingplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class LockscreenReceiver extends BroadcastReceiver {

    private SharedPreferences mPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean pauseOnLock = mPreferences.getBoolean("preference_pause_on_lock", false);
        // Only an unlock resumes playback, and only when the preference is on, so a YouTube video
        // paused at screen off stays paused otherwise.
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.d("LockscreenReceiver", "Screen unlocked");
            if (pauseOnLock)
                FloatingService.getVideoView().start();
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Log.d("LockscreenReceiver", "Screen off");
            if (pauseOnLock)
                FloatingService.getVideoView().pause();
            if (FloatingService.isYoutubeVideo)
                FloatingService.getVideoView().pause();
        }

    }
}
