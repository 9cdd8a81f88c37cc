/*
 * Exercises FloatingService end to end under Robolectric. Each test starts the service with an
 * intent and then checks the overlay windows it adds, the VideoView's shadow state, the service's
 * static fields, preferences, toasts and notification actions. Shared helpers, which
 * EdgeServiceTest also uses, start the service, list and search the windows held by the shadow
 * WindowManager, and dispatch synthetic touches and two-finger pinches. idle advances the main
 * looper's clock so that delayed callbacks such as long-press and double-tap timeouts run.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    private Application app;
    private SharedPreferences preferences;
    private Uri first, second;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The service's statics outlive a test, so each test starts with music-only mode off and
        // no player or controls.
        FloatingService.musicOnlyMode = false;
        FloatingService.mediaPlayer = null;
        FloatingService.musicControls = null;
        Media.register();
        // b.mp4 is added before a.mp4, so the playlist order checked later comes from sorting, not
        // from insertion.
        second = Media.addVideo("external_primary", "Movies/", "b.mp4", 600000);
        first = Media.addVideo("external_primary", "Movies/", "a.mp4", 600000);
    }

    static ServiceController<FloatingService> start(Intent intent) {
        // Create, then one start command with flags 0 and startId 1.
        return Robolectric.buildService(FloatingService.class, intent).create().startCommand(0, 1);
    }

    private Intent play(Uri uri) {
        // Title "a", a start at 3000 ms, and the Movies/ folder on external_primary for the
        // playlist.
        return new Intent(app, FloatingService.class).setData(uri).putExtra("title", "a")
                .putExtra("seek_position", 3000).putExtra("relative_path", "Movies/")
                .putExtra("volume_name", "external_primary");
    }

    static List<View> windows() {
        // Every view the shadow recorded as added through the application's WindowManager.
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews();
    }

    static View inWindows(int id) {
        // The first window holding the id wins, and the result is null when none does.
        for (View window : windows())
            if (window.findViewById(id) != null)
                return window.findViewById(id);
        return null;
    }

    static void touch(View view, long down, long time, int action, float x, float y) {
        // A single pointer at (x, y) with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
    }

    private static void idle(int ms) {
        // Advances the main looper's clock and runs the callbacks posted with delays up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the notification action with this title, as the system would. */
    private static void action(ServiceController<FloatingService> service, String title) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        for (Notification.Action action : notification.actions)
            if (action.title.toString().equals(title)) {
                // Sent as a second start command, with startId 2, to the same service instance.
                service.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, 2);
                return;
            }
        // Fails the test when the last notification has no action with that title.
        throw new AssertionError("no action " + title);
    }

    private static String[] actionTitles(ServiceController<FloatingService> service) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        String[] titles = new String[notification.actions.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = notification.actions[i].title.toString();
        return titles;
    }

    @Test
    public void floatsTheVideoThatTapsPauseDragsMoveAndDoubleTapsOpenFullScreen() {
        ServiceController<FloatingService> service = start(play(first));
        VideoView video = FloatingService.getVideoView();
        // Starting the service adds the player window, plays from 3000 ms and lists the folder's
        // two videos by title, a before b. It also starts EdgeService.
        assertTrue(windows().contains(FloatingService.playerLayout));
        assertEquals(first.toString(), shadowOf(video).getVideoURIString());
        assertEquals(3000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        assertEquals(Arrays.asList(first.toString(), second.toString()), FloatingService.playlist);
        assertEquals("a", FloatingService.title);
        assertTrue(Arrays.equals(new String[]{"Full Screen", "Music only"}, actionTitles(service)));
        assertEquals(EdgeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        View player = FloatingService.playerLayout;
        long t = SystemClock.uptimeMillis();
        // A quick tap pauses. The 1000 ms idle keeps the next tap from pairing with it as a double
        // tap.
        touch(player, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(video.isPlaying());
        idle(1000);
        t = SystemClock.uptimeMillis();
        touch(player, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(video.isPlaying());
        idle(1000);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) player.getLayoutParams();
        int y = params.y;
        t = SystemClock.uptimeMillis();
        // The finger moves 40 left and 60 down. The window's y follows by the same 60, and x ends
        // at 40.
        touch(player, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t, t + 20, MotionEvent.ACTION_MOVE, 60, 160);
        touch(player, t, t + 40, MotionEvent.ACTION_UP, 60, 160);
        assertEquals(40, params.x);
        assertEquals(y + 60, params.y);
        idle(1000);

        // Two taps 150 ms apart form a double tap. It opens PlayerActivity with the current 9,000
        // ms position and the title, and the service stops itself.
        video.seekTo(9000);
        t = SystemClock.uptimeMillis();
        touch(player, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t, t + 50, MotionEvent.ACTION_UP, 100, 100);
        touch(player, t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100);
        touch(player, t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100);
        Intent full = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(first, full.getData());
        assertEquals(9000, full.getIntExtra("seek_position", 0));
        assertEquals("a", full.getStringExtra("title"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Destroy removes the window and stores the video's width as the size preference.
        service.destroy();
        assertFalse(windows().contains(player));
        assertEquals(video.getWidth(), preferences.getInt("preference_player_size_width", -1));
    }

    @Test
    public void aLongPressCloses() {
        ServiceController<FloatingService> service = start(play(first));
        long t = SystemClock.uptimeMillis();
        // A down held for 1500 ms with no up is a long press: the service stops itself and the
        // video is stopped.
        touch(FloatingService.playerLayout, t, t, MotionEvent.ACTION_DOWN, 100, 100);
        idle(1500);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(org.robolectric.shadows.ShadowVideoView.STOP, shadowOf(FloatingService.getVideoView()).getCurrentVideoState());
    }

    /**
     * Two fingers on y 100, centred on x 160 and span apart: a span of 300 puts them at x 10 and
     * 310.
     */
    private static void pinch(View view, long down, long time, int action, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -span : span) / 2;
            coords[i].y = 100;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * One finger goes down, the second is added, ten moves change the span in even steps, then
     * both are lifted. Going from 300 to 100 passes 280, 260 and so on down to 100.
     */
    private static void pinchFrom(View view, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, t, MotionEvent.ACTION_DOWN, 160 - fromSpan / 2, 100);
        pinch(view, t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromSpan);
        for (int i = 1; i <= 10; i++)
            pinch(view, t, t + 10 + 10 * i, MotionEvent.ACTION_MOVE, fromSpan + (toSpan - fromSpan) * i / 10);
        pinch(view, t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), toSpan);
        touch(view, t, t + 210, MotionEvent.ACTION_UP, 160 - toSpan / 2, 100);
    }

    @Test
    public void aPlaylistThatFailsToLoadStillTakesTheTitleAndPosition() {
        // The statics are made stale first, so the asserts prove that the intent's title and
        // position replaced them.
        FloatingService.title = "old";
        FloatingService.setSeekPosition(5000);
        // A volume without a folder: the media store refuses the query's null argument.
        start(new Intent(app, FloatingService.class).setData(first).putExtra("title", "a")
                .putExtra("seek_position", 3000).putExtra("volume_name", "external_primary"));
        assertEquals("a", FloatingService.title);
        assertEquals(3000, FloatingService.getVideoView().getCurrentPosition());
    }

    @Test
    public void aPinchResizesTheWindowWithinItsBounds() {
        // Size "0" gives the smallest window, so pinching in cannot shrink it. Pinching out grows
        // it and keeps the height at 9/16 of the width, within one pixel.
        preferences.edit().putString("preference_player_size", "0").commit();
        start(play(first));
        View player = FloatingService.playerLayout;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) player.getLayoutParams();
        int smallest = params.width;
        pinchFrom(player, 300, 100);
        assertEquals(smallest, params.width);
        pinchFrom(player, 100, 300);
        assertTrue(params.width > smallest);
        assertEquals(params.width * 9 / 16, params.height, 1);

        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        // Size "4" with a stored width equal to the screen's: pinching out is capped at the
        // screen's width and height.
        preferences.edit().putString("preference_player_size", "4").putInt("preference_player_size_width", screenWidth).commit();
        start(play(first));
        player = FloatingService.playerLayout;
        params = (WindowManager.LayoutParams) player.getLayoutParams();
        pinchFrom(player, 100, 300);
        assertEquals(screenWidth, params.width);
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, params.height);
    }

    @Test
    public void autoplayNextOrCloseAfterCompletionFollowTheSettings() {
        preferences.edit().putBoolean("preference_floating_autoplay_next", true).commit();
        ServiceController<FloatingService> service = start(play(first));
        VideoView video = FloatingService.getVideoView();
        // Calls the completion listener directly. With autoplay next, the second video starts from
        // 0 and the service keeps running. Completing the last video leaves that video in place.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(second.toString(), shadowOf(video).getVideoURIString());
        assertEquals(second.toString(), FloatingService.currentUriString);
        assertEquals(0, video.getCurrentPosition());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(second.toString(), shadowOf(video).getVideoURIString());

        // With close after completion instead, the same video stays loaded and the service stops
        // itself.
        preferences.edit().putBoolean("preference_floating_autoplay_next", false)
                .putBoolean("preference_close_after_completion", true).commit();
        service = start(play(first));
        shadowOf(FloatingService.getVideoView()).getOnCompletionListener().onCompletion(null);
        assertEquals(first.toString(), shadowOf(FloatingService.getVideoView()).getVideoURIString());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void unplayableMediaShowsAnErrorDialogWhoseOkCloses() {
        ServiceController<FloatingService> service = start(play(first));
        // An unsupported-media error opens an AlertDialog with an overlay window type. Its message
        // maps both codes to text, and OK stops the service once the looper has run.
        shadowOf(FloatingService.getVideoView()).getOnErrorListener()
                .onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals("Sorry, can't play this video.\n\nType: Unknown error\nError: Unsupported Video",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theTutorialShowsUntilFinished() {
        ServiceController<FloatingService> service = start(play(first));
        // On a first run, tap Next on the floating tutorial, then choose Music only while it is
        // open. Only one window then holds a finish button, and finishing it records
        // music_only_before. Destroying the service leaves no windows.
        inWindows(R.id.floating_tutorial_next_btn).performClick();
        action(service, "Music only");
        int pages = 0;
        for (View window : windows())
            if (window.findViewById(R.id.floating_tutorial_finish_btn) != null)
                pages++;
        assertEquals(1, pages);
        inWindows(R.id.floating_tutorial_finish_btn).performClick();
        assertNull(inWindows(R.id.floating_tutorial_finish_btn));
        assertTrue(preferences.getBoolean("music_only_before", false));
        service.destroy();
        assertTrue(windows().isEmpty());

        start(play(first));
        // floated_before is still unset, so the floating tutorial comes back with its finish page
        // hidden until Next. Finishing it records floated_before, and a third start shows no
        // tutorial.
        View next = inWindows(R.id.floating_tutorial_next_btn);
        View finish = inWindows(R.id.floating_tutorial_finish_btn);
        assertNotNull(next);
        assertFalse(finish.isShown());
        next.performClick();
        assertNull(inWindows(R.id.floating_tutorial_next_btn));
        assertTrue(finish.getRootView().getVisibility() == View.VISIBLE);
        finish.performClick();
        assertNull(inWindows(R.id.floating_tutorial_finish_btn));
        assertTrue(preferences.getBoolean("floated_before", false));

        start(play(first));
        assertNull(inWindows(R.id.floating_tutorial_next_btn));
    }

    @Test
    public void musicOnlyPlaysTheAudioWithASmallControlAndShowVideoGoesBack() {
        // floated_before is set, so only the music-only tutorial can appear.
        preferences.edit().putBoolean("floated_before", true).commit();
        ServiceController<FloatingService> service = start(play(first));
        FloatingService.getVideoView().seekTo(8000);
        // Music only hands the current 8,000 ms position to a MediaPlayer, within 50 ms. It
        // removes the player window and swaps the action to Show video.
        action(service, "Music only");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(FloatingService.musicOnlyMode);
        assertFalse(windows().contains(FloatingService.playerLayout));
        MediaPlayer audio = FloatingService.mediaPlayer;
        assertTrue(audio.isPlaying());
        assertEquals(8000, audio.getCurrentPosition(), 50);
        assertTrue(Arrays.equals(new String[]{"Full Screen", "Show video"}, actionTitles(service)));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().contentIntent);
        assertNotNull(inWindows(R.id.floating_tutorial_finish_btn));

        // The small control's action button toggles the audio.
        View button = FloatingService.musicControls.findViewById(R.id.action_button);
        button.performClick();
        assertFalse(audio.isPlaying());
        button.performClick();
        assertTrue(audio.isPlaying());

        shadowOf(audio).setCurrentPosition(20000);
        // Show video carries the audio position of 20,000 ms back to the VideoView and releases
        // the MediaPlayer.
        action(service, "Show video");
        assertFalse(FloatingService.musicOnlyMode);
        assertNull(FloatingService.mediaPlayer);
        assertTrue(windows().contains(FloatingService.playerLayout));
        assertEquals(20000, FloatingService.getVideoView().getCurrentPosition(), 50);
        assertTrue(Arrays.equals(new String[]{"Full Screen", "Music only"}, actionTitles(service)));
    }

    @Test
    public void theMusicOnlyExtraStartsAudioThatALongPressOrTheNotificationCloses() {
        preferences.edit().putBoolean("floated_before", true).putBoolean("music_only_before", true).commit();
        // The MusicOnly extra skips the video and starts audio at the intent's 3000 ms.
        ServiceController<FloatingService> service = start(play(first).putExtra("MusicOnly", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FloatingService.mediaPlayer.isPlaying());
        assertEquals(3000, FloatingService.mediaPlayer.getCurrentPosition(), 50);

        View button = FloatingService.musicControls.findViewById(R.id.action_button);
        long t = SystemClock.uptimeMillis();
        // A long press on the action button ends the audio and stops the service.
        touch(button, t, t, MotionEvent.ACTION_DOWN, 10, 10);
        idle(1500);
        assertNull(FloatingService.mediaPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        service = start(play(first).putExtra("MusicOnly", true));
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the notification's content intent ends music-only playback in the same way.
        service.withIntent(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent()).startCommand(0, 2);
        assertNull(FloatingService.mediaPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void musicOnlyWithASourceThatCannotBeOpenedEndsWithAToast() {
        preferences.edit().putBoolean("floated_before", true).putBoolean("music_only_before", true).commit();
        // As on a device, a player that is asked to prepare without a source throws.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
        ShadowMediaPlayer.addException(DataSource.toDataSource(first.toString()), new IOException("unreadable"));
        ServiceController<FloatingService> service = start(play(first).putExtra("MusicOnly", true));
        // The failure ends in a toast, no player, and a stopped service that leaves no windows
        // after destroy.
        assertEquals("Sorry, can't play this video.", ShadowToast.getTextOfLatestToast());
        assertNull(FloatingService.mediaPlayer);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void screenOffPausesAndUnlockResumesPerTheSetting() {
        start(play(first));
        VideoView video = FloatingService.getVideoView();
        // By default, turning the screen off does not pause.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());

        // With preference_pause_on_lock set, screen-off pauses and ACTION_USER_PRESENT resumes.
        preferences.edit().putBoolean("preference_pause_on_lock", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(video.isPlaying());

        preferences.edit().putBoolean("preference_pause_on_lock", false).commit();
        // A YouTube video pauses on screen-off even with the setting off.
        start(new Intent(app, FloatingService.class).setData(Uri.parse("https://example.org/v.mp4"))
                .putExtra("YoutubeVideo", true));
        video = FloatingService.getVideoView();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());
    }

    @Test
    public void aYoutubeLinkFloatsThroughTheVideoCacheWithoutMusicOnly() throws Exception {
        // Storage and overlay permissions are granted, so PlayerCumListActivity passes the
        // FloatingMode view intent on to FloatingService.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        // The title and position are made stale; a YouTube start replaces them with "Video" and 0.
        FloatingService.title = "old";
        FloatingService.setSeekPosition(5000);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/v.mp4"))
                .putExtra("FloatingMode", true).putExtra("YoutubeVideo", true);
        PlayerCumListActivity activity = Robolectric.buildActivity(PlayerCumListActivity.class, view).setup().get();
        Intent floating = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), floating.getComponent().getClassName());

        ServiceController<FloatingService> service = start(floating);
        assertTrue(FloatingService.isYoutubeVideo);
        assertNotNull(service.get().youtubeCache);
        assertEquals("https://example.org/v.mp4", shadowOf(FloatingService.getVideoView()).getVideoURIString());
        assertEquals("Video", FloatingService.title);
        assertEquals(0, FloatingService.getVideoView().getCurrentPosition());

        // Music only is refused for YouTube, with the restriction toast.
        action(service, "Music only");
        assertFalse(FloatingService.musicOnlyMode);
        assertEquals(app.getString(R.string.music_only_restricted_by_youtube), ShadowToast.getTextOfLatestToast());

        // A TempVIdeo entry in the external cache is removed when the service is destroyed.
        File cache = new File(app.getExternalCacheDir(), "TempVIdeo");
        assertTrue(cache.createNewFile());
        service.destroy();
        assertFalse(cache.exists());
    }

    @Test
    public void aYoutubeVideoHandedToFullScreenKeepsItsCacheUntilThePlayerCloses() throws Exception {
        ServiceController<FloatingService> service = start(new Intent(app, FloatingService.class)
                .setData(Uri.parse("https://example.org/v.mp4")).putExtra("YoutubeVideo", true));
        File cache = new File(app.getExternalCacheDir(), "TempVIdeo");
        assertTrue(cache.createNewFile());
        // Full Screen passes YoutubeVideo to PlayerActivity. The service then leaves the cache in
        // place on destroy, and the activity's destroy deletes it.
        action(service, "Full Screen");
        Intent full = shadowOf(app).getNextStartedActivity();
        assertTrue(full.getBooleanExtra("YoutubeVideo", false));
        service.destroy();
        assertTrue(cache.exists());

        Robolectric.buildActivity(PlayerActivity.class, full).setup().pause().stop().destroy();
        assertFalse(cache.exists());
    }
}
