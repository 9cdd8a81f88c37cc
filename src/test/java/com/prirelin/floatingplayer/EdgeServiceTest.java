/*
 * Drives EdgeService's two edge windows with synthetic touches over a floating player that was
 * started from a folder of two videos. Flings across an edge step through the playlist. Vertical
 * drags either seek or change the music volume, depending on preference_edge_scrolling, and show
 * an overlay while the finger is down. The helpers build gestures from timed MotionEvents and
 * leave the lift to a separate call, so state can be checked mid-gesture.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdgeServiceTest {
    private Uri first, second;
    private VideoView video;
    private EdgeService edges;

    @Before
    public void setUp() {
        // FloatingService's statics survive between tests, so they are reset before each start.
        FloatingService.musicOnlyMode = false;
        FloatingService.mediaPlayer = null;
        Media.register();
        first = Media.addVideo("external_primary", "Movies/", "a.mp4", 600000);
        second = Media.addVideo("external_primary", "Movies/", "b.mp4", 600000);
        FloatingServiceTest.start(new Intent().setData(first).putExtra("relative_path", "Movies/")
                .putExtra("volume_name", "external_primary"));
        video = FloatingService.getVideoView();
        edges = Robolectric.buildService(EdgeService.class).create().get();
    }

    /**
     * A down at ys[0], then one move per further y, 20 ms apart, with no up.
     */
    private static void drag(View edge, float x, float... ys) {
        long t = SystemClock.uptimeMillis();
        FloatingServiceTest.touch(edge, t, t, MotionEvent.ACTION_DOWN, x, ys[0]);
        for (int i = 1; i < ys.length; i++)
            FloatingServiceTest.touch(edge, t, t + 20 * i, MotionEvent.ACTION_MOVE, x, ys[i]);
    }

    private static void lift(View edge, float x, float y) {
        long t = SystemClock.uptimeMillis();
        FloatingServiceTest.touch(edge, t, t + 500, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Down, move and up along y 200 within 20 ms, using the three x values in order.
     */
    private static void fling(View edge, float... xs) {
        long t = SystemClock.uptimeMillis();
        FloatingServiceTest.touch(edge, t, t, MotionEvent.ACTION_DOWN, xs[0], 200);
        FloatingServiceTest.touch(edge, t, t + 10, MotionEvent.ACTION_MOVE, xs[1], 200);
        FloatingServiceTest.touch(edge, t, t + 20, MotionEvent.ACTION_UP, xs[2], 200);
    }

    @Test
    public void flingsFromTheEdgesPlayTheNextAndPreviousVideo() {
        View left = FloatingServiceTest.inWindows(R.id.left_edge);
        View right = FloatingServiceTest.inWindows(R.id.right_edge);
        // A leftward fling on the right edge advances. Repeated on the last video, it stays there.
        // A rightward fling on the left edge goes back.
        fling(right, 50, 30, 10);
        assertEquals(second.toString(), shadowOf(video).getVideoURIString());
        assertEquals(second, FloatingService.videoUri);
        fling(right, 50, 30, 10);
        assertEquals(second.toString(), shadowOf(video).getVideoURIString());
        fling(left, 10, 30, 50);
        assertEquals(first.toString(), shadowOf(video).getVideoURIString());
        assertEquals(first.toString(), FloatingService.currentUriString);
    }

    @Test
    public void scrollingOnAnEdgeSeeksOrChangesTheVolumePerTheSetting() {
        View left = FloatingServiceTest.inWindows(R.id.left_edge);
        View right = FloatingServiceTest.inWindows(R.id.right_edge);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        video.seekTo(10000);
        PreferenceManager.getDefaultSharedPreferences(edges).edit().putString("preference_edge_scrolling", "2").commit();

        // "2": the left edge seeks, 750 ms a step, up forward.
        drag(left, 10, 300, 250, 200, 150, 100);
        // Four 50-pixel steps up give 10,000 + 4 × 750 = 13,000 ms, and playback stays paused
        // while dragging.
        assertEquals(13000, video.getCurrentPosition());
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, edges.gestureOverlay.getVisibility());
        assertEquals("00:13", edges.gestureText.getText().toString());
        // Lifting resumes playback and removes the overlay window.
        lift(left, 10, 100);
        assertTrue(video.isPlaying());
        assertFalse(FloatingServiceTest.windows().contains(edges.gestureOverlay));

        // The right edge turns the volume, a step every fourth scroll, down lowers it. A video
        // the user paused stays paused.
        video.pause();
        drag(right, 10, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550);
        // Ten steps down give two volume steps, from 5 to 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("3", edges.gestureText.getText().toString());
        lift(right, 10, 550);
        // The volume drag leaves the position alone.
        assertEquals(13000, video.getCurrentPosition());
        assertFalse(video.isPlaying());

        PreferenceManager.getDefaultSharedPreferences(edges).edit().putString("preference_edge_scrolling", "1").commit();
        drag(right, 10, 300, 250, 200, 150);
        lift(right, 10, 150);
        // Setting "1" swaps the edges. Three steps up on the right seek to 13,000 + 3 × 750 =
        // 15,250 ms, and five steps down on the left lower the volume once, from 3 to 2.
        assertEquals(15250, video.getCurrentPosition());
        drag(left, 10, 100, 150, 200, 250, 300, 350);
        lift(left, 10, 350);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        PreferenceManager.getDefaultSharedPreferences(edges).edit().putString("preference_edge_scrolling", "0").commit();
        drag(right, 10, 100, 150, 200, 250);
        lift(right, 10, 250);
        drag(left, 10, 100, 150, 200, 250);
        lift(left, 10, 250);
        // Setting "0" makes both edges seek. Six steps down in all reach 15,250 − 6 × 750 = 10,750
        // ms, and the volume stays at 2.
        assertEquals(10750, video.getCurrentPosition());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
