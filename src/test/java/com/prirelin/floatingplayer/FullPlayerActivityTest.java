/*
 * Drives the full-screen player screen under Robolectric. Launching the activity must start
 * playing Face.mp4 from external storage on the video view. The test then works the controller's
 * first image button as play and pause and its seek bar as a position control. Taps on the video
 * toggle the controller's visibility. A recursive helper digs the button and seek bar out of the
 * controller's view tree by type, since the test reaches them without ids.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fullscreenplayer.controller.FullScreenPlayerController;
import fullscreenplayer.view.VideoView;

@RunWith(RobolectricTestRunner.class)
public class FullPlayerActivityTest {

    /**
     * Depth-first search that checks the root before its children and returns the first view of
     * the given type, or null when the subtree holds none; with several matches the earliest in
     * child order wins.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void playsFaceMp4WithTheControllerButtonAndSeekBar() {
        FullPlayerActivity activity = Robolectric.buildActivity(FullPlayerActivity.class).setup().get();
        VideoView videoView = activity.findViewById(R.id.play_video_texture);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Face.mp4",
                shadowOf(videoView).getVideoURIString());
        assertTrue(videoView.isPlaying());
        // The shadow's duration is set after launch so the seek bar's progress has a length to
        // scale against.
        shadowOf(videoView).setDuration(60000);

        FullScreenPlayerController controller = activity.findViewById(R.id.play_video_controller);
        ImageButton playPause = find(controller, ImageButton.class);
        playPause.performClick();
        assertFalse(videoView.isPlaying());
        playPause.performClick();
        assertTrue(videoView.isPlaying());

        SeekBar seekBar = find(controller, SeekBar.class);
        // Calls the listener directly as a user change; the expected 15000 is a quarter of 60000,
        // so progress 250 is read against a range of 1000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 250, true);
        assertEquals(15000, videoView.getCurrentPosition());

        long now = SystemClock.uptimeMillis();
        // Both taps reuse the same timestamps; the first hides the controller and the second shows
        // it again.
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, controller.getVisibility());
        videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, controller.getVisibility());
    }
}
