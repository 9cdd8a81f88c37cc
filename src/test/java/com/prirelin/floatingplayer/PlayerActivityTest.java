/*
 * Exercises the main player screen, started by an intent that carries a content URI plus seek
 * position, title, folder and volume extras. Setup registers the media provider and adds two
 * ten-minute videos in one folder, b.mp4 before a.mp4, so the folder order the player walks is by
 * name rather than by insertion. Tests fire the video view's prepared listener by hand with chosen
 * video sizes to drive the orientation rules. They look up controller views among the windows
 * shown to check buttons and their hiding, and follow the intents the screen starts for music-only
 * playback and for resuming the last video.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Content URIs of a.mp4 and b.mp4, filled anew before each test.
     */
    private Uri first, second;

    @Before
    public void setUp() {
        Media.register();
        second = Media.addVideo("external_primary", "Movies/", "b.mp4", 600000);
        first = Media.addVideo("external_primary", "Movies/", "a.mp4", 600000);
    }

    /**
     * The title extra is always a.mp4 whatever URI is passed, and the folder and volume always
     * match the videos added in setUp.
     */
    private static Intent play(Uri uri, int seekPosition) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).setData(uri)
                .putExtra("seek_position", seekPosition).putExtra("title", "a.mp4")
                .putExtra("relative_path", "Movies/").putExtra("volume_name", "external_primary");
    }

    /** The controller's views, found in the windows shown. */
    private static View control(int id) {
        // Views that exist but are not shown are skipped, so once the controller hides this
        // returns null.
        for (View view : FloatingServiceTest.windows()) {
            View found = view.findViewById(id);
            if (found != null && found.isShown())
                return found;
        }
        return null;
    }

    /**
     * Builds a bare MediaPlayer whose shadow reports the given size through its private fields,
     * then hands it to the prepared listener the activity set; that is when the activity reads the
     * size and picks an orientation: 1920 by 1080 gives landscape and 720 by 1280 portrait.
     */
    private static void prepare(CustomVideoView videoView, int width, int height) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoWidth", width);
        ReflectionHelpers.setField(shadowOf(mediaPlayer), "videoHeight", height);
        shadowOf(videoView).getOnPreparedListener().onPrepared(mediaPlayer);
    }

    @Test
    public void playsFromTheSeekPositionWithTheControllerThroughTheFolder() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, play(first, 5000)).setup().get();
        CustomVideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(first.toString(), video.getVideoURIString());
        // The seek_position extra is applied before playback, so the view starts at 5000 rather
        // than 0.
        assertEquals(5000, videoView.getCurrentPosition());
        assertTrue(videoView.isPlaying());

        prepare(videoView, 1920, 1080);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, PlayerActivity.orientationButton.getVisibility());
        assertEquals(View.VISIBLE, PlayerActivity.musicOnlyButton.getVisibility());
        // The controller's current time shows the start position as minutes and seconds.
        assertEquals("00:05", ((TextView) control(R.id.time_current)).getText().toString());

        // Fast-forward and rewind move by 15000 each way: 5000 goes to 20000 and back to 5000.
        control(R.id.ffwd).performClick();
        assertEquals(20000, videoView.getCurrentPosition());
        control(R.id.rew).performClick();
        assertEquals(5000, videoView.getCurrentPosition());
        control(R.id.pause).performClick();
        assertFalse(videoView.isPlaying());
        control(R.id.pause).performClick();
        assertTrue(videoView.isPlaying());

        // Next moves from a.mp4 to b.mp4 and starts it from 0; pressing it again on the last video
        // leaves b.mp4 in place, and previous goes back to a.mp4.
        control(R.id.next).performClick();
        assertEquals(second.toString(), video.getVideoURIString());
        assertEquals(0, videoView.getCurrentPosition());
        control(R.id.next).performClick();
        assertEquals(second.toString(), video.getVideoURIString());
        control(R.id.prev).performClick();
        assertEquals(first.toString(), video.getVideoURIString());

        // After four idle seconds on the main looper the controller and the orientation button are
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, PlayerActivity.orientationButton.getVisibility());
        assertNull(control(R.id.next));
    }

    @Test
    public void orientationFollowsTheSettingAndTheButton() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, play(first, 0)).setup().get();
        prepare(activity.findViewById(R.id.videoView), 720, 1280);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The button overrides the size-based choice, flipping portrait to landscape.
        PlayerActivity.orientationButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // With the startup orientation set to Portrait, even a landscape-sized video stays
        // portrait on a new launch.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("preference_startup_orientation", "Portrait").commit();
        activity = Robolectric.buildActivity(PlayerActivity.class, play(first, 0)).setup().get();
        prepare(activity.findViewById(R.id.videoView), 1920, 1080);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void musicOnlyHandsPlaybackToTheFloatingService() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, play(first, 7000)).setup().get();
        PlayerActivity.musicOnlyButton.performClick();
        Intent music = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), music.getComponent().getClassName());
        assertEquals(first, music.getData());
        // The service gets the current position of 7000 and the folder extras so it can continue
        // at the same place and in the same folder.
        assertTrue(music.getBooleanExtra("MusicOnly", false));
        assertEquals(7000, music.getIntExtra("seek_position", 0));
        assertEquals("Movies/", music.getStringExtra("relative_path"));
        assertEquals("external_primary", music.getStringExtra("volume_name"));
        assertTrue(activity.isFinishing());

        // Videos flagged YoutubeVideo refuse music-only: a toast explains, no service starts and
        // the player keeps going.
        activity = Robolectric.buildActivity(PlayerActivity.class, play(first, 0).putExtra("YoutubeVideo", true)).setup().get();
        PlayerActivity.musicOnlyButton.performClick();
        assertEquals(activity.getString(R.string.music_only_restricted_by_youtube), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(((CustomVideoView) activity.findViewById(R.id.videoView)).isPlaying());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theRoundButtonResumesTheLastPlayedVideo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PlayerCumListActivity list = Robolectric.buildActivity(PlayerCumListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        // With nothing played yet, the round button starts nothing.
        assertNull(shadowOf(list).getNextStartedActivity());

        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play(first, 0)).setup();
        ((CustomVideoView) player.get().findViewById(R.id.videoView)).seekTo(42000);
        player.pause().stop().destroy();

        list.findViewById(R.id.fab).performClick();
        Intent resume = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals(first, resume.getData());
        assertEquals(42000, resume.getIntExtra("seek_position", 0));
        assertEquals("a.mp4", resume.getStringExtra("title"));
        assertEquals("Movies/", resume.getStringExtra("relative_path"));

        Intent folder = new Intent(RuntimeEnvironment.getApplication(), VideosListActivity.class)
                .putExtra("folder_path", "Movies/").putExtra("folder_volume", "external_primary");
        VideosListActivity videos = Robolectric.buildActivity(VideosListActivity.class, folder).setup().get();
        // The folder screen's round button resumes the same video and position as the main list's.
        videos.findViewById(R.id.fab).performClick();
        resume = shadowOf(videos).getNextStartedActivity();
        assertEquals(first, resume.getData());
        assertEquals(42000, resume.getIntExtra("seek_position", 0));

        PlayerActivity resumed = Robolectric.buildActivity(PlayerActivity.class, resume).setup().get();
        // A fresh player honours the resume intent's seek_position.
        assertEquals(42000, ((CustomVideoView) resumed.findViewById(R.id.videoView)).getCurrentPosition());
    }
}
