/*
 * Covers the start screen, which lists video folders read from the media provider and asks for
 * read permission through a snackbar or a dialog. It writes first-launch defaults and shows an
 * upgrade dialog driven by a saved version code. Videos sent from other apps go to the player
 * activity or the floating service, depending on the startup mode and overlay permission; the
 * options menu is also covered. setUp registers the media provider and keeps the default shared
 * preferences, which tests seed before a launch and read afterwards. Read permission is granted
 * per test, since several tests check what happens without it.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerCumListActivityTest {
    /**
     * Toast text expected both on first launch and after the upgrade dialog is accepted.
     */
    private static final String DEPRECATED = "Youtube assistant has now been deprecated";
    private Application app;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        Media.register();
    }

    private void grantRead() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Builds the adapter's view at a position with no recycled view and returns its folder name
     * and file count texts.
     */
    private static String[] row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return new String[]{((TextView) row.findViewById(R.id.tv_folder_name)).getText().toString(),
                ((TextView) row.findViewById(R.id.tv_file_count)).getText().toString()};
    }

    /**
     * A null intent starts the screen with no video to open.
     */
    private PlayerCumListActivity launch(Intent intent) {
        return Robolectric.buildActivity(PlayerCumListActivity.class, intent).setup().get();
    }

    @Test
    public void listsEachFolderHoldingVideosSortedByName() {
        grantRead();
        Media.addVideo("external_primary", "Movies/Trips/", "b.mp4", 1000);
        Media.addVideo("external_primary", "DCIM/Camera/", "a.mp4", 1000);
        Media.addVideo("external_primary", "Movies/Trips/", "c.mp4", 1000);
        // The same relative path on a second volume, to check that folders are told apart by
        // volume too.
        Media.addVideo("1234-ABCD", "Movies/Trips/", "d.mp4", 1000);

        PlayerCumListActivity activity = launch(null);

        ListView list = activity.findViewById(R.id.listFolders);
        // Three folders: Camera with a.mp4, Trips on external_primary with two videos, and Trips
        // on the other volume with one; Camera sorts before Trips.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Camera", row(list, 0)[0]);
        assertEquals("1 videos", row(list, 0)[1]);
        // The same relative path on two volumes is two folders.
        assertEquals("Trips", row(list, 1)[0]);
        assertEquals("Trips", row(list, 2)[0]);
        // The two Trips rows have no asserted order, so only the leading digits of their counts
        // are summed: 2 plus 1 is 3.
        assertEquals(3, Integer.parseInt(row(list, 1)[1].substring(0, 1)) + Integer.parseInt(row(list, 2)[1].substring(0, 1)));

        // Clicking a row opens the folder's video list with its name, relative path and volume.
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideosListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Camera", opened.getStringExtra("folder_name"));
        assertEquals("DCIM/Camera/", opened.getStringExtra("folder_path"));
        assertEquals("external_primary", opened.getStringExtra("folder_volume"));
    }

    @Test
    public void showsNoFoldersFoundWhenThereAreNone() {
        grantRead();
        PlayerCumListActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.listFolders);
        assertEquals(0, list.getAdapter().getCount());
        // An empty folder list shows its empty view with a message instead of rows.
        assertEquals("No folders found", ((TextView) list.getEmptyView()).getText().toString());
    }

    /**
     * Checks the snackbar's message and returns its action view, whose click requests read
     * permission.
     */
    private View snackbarAction(PlayerCumListActivity activity) {
        View decor = activity.getWindow().getDecorView();
        TextView text = decor.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Floating Player requires permission to list videos.", text.getText().toString());
        return decor.findViewById(com.google.android.material.R.id.snackbar_action);
    }

    @Test
    public void withoutReadPermissionAsksAndLoadsTheListOnceGranted() {
        Media.addVideo("external_primary", "Movies/", "a.mp4", 1000);
        ActivityController<PlayerCumListActivity> controller =
                Robolectric.buildActivity(PlayerCumListActivity.class).setup();
        PlayerCumListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listFolders);
        // Without read permission the list gets no adapter at all, not an empty one.
        assertNull(list.getAdapter());

        snackbarAction(activity).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        grantRead();
        // The result is passed by hand with request code 1, the code the activity answers to here.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper lets any work queued by the grant run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView reloaded = controller.get().findViewById(R.id.listFolders);
        assertEquals(1, reloaded.getAdapter().getCount());
        // The relative path Movies/ is shown as Movies.
        assertEquals("Movies", row(reloaded, 0)[0]);
    }

    @Test
    public void deniedReadPermissionClosesTheScreen() {
        PlayerCumListActivity activity = launch(null);
        snackbarAction(activity).performClick();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial finishes the activity instead of showing the list.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchTakesTheDefaultsAndLaterAnUpgradeShowsWhatsNew() {
        grantRead();
        // With no saved version code, the screen writes the preference defaults, shows the
        // deprecation toast without a dialog and saves version 13.
        launch(null);
        assertEquals("1", preferences.getString("preference_startup_mode", null));
        assertEquals("2", preferences.getString("preference_edge_scrolling", null));
        assertEquals("VideoDependent", preferences.getString("preference_startup_orientation", null));
        assertEquals("2", preferences.getString("preference_yta_quality", null));
        assertEquals(DEPRECATED, ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(13, preferences.getInt("saved_version_code", 0));

        // Simulates an upgrade from version 6 with old values that the migrations must rewrite.
        preferences.edit().putInt("saved_version_code", 6).putString("preference_player_size", "3")
                .putBoolean("preference_floating_autoplay_next", true).commit();
        // Clearing toasts lets the next check prove that the toast waits for the dialog.
        ShadowToast.reset();
        launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Accepting the what's-new dialog runs the migrations, saves 13 and then shows the toast;
        // idling the looper lets that work finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(13, preferences.getInt("saved_version_code", 0));
        // Migrations from 6 on: 7 sets the size, 8 the orientation, 11 the assistant, 13 autoplay.
        assertEquals("1", preferences.getString("preference_player_size", null));
        assertTrue(preferences.getBoolean("preference_autoswitch_mode", false));
        assertFalse(preferences.getBoolean("preference_floating_autoplay_next", true));
        assertEquals(DEPRECATED, ShadowToast.getTextOfLatestToast());

        // A third launch at the saved version shows no dialog.
        ShadowDialog.reset();
        launch(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * An ACTION_VIEW intent aimed at this screen, as another app would send a video.
     */
    private Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri), app, PlayerCumListActivity.class);
    }

    @Test
    public void aVideoFromAnotherAppOpensThePlayerOfTheStartupMode() {
        grantRead();
        ShadowSettings.setCanDrawOverlays(true);
        // Startup mode 0 opens the player activity with the URI and finishes this screen; mode 1
        // starts the floating service instead, with YoutubeVideo false.
        preferences.edit().putString("preference_startup_mode", "0").commit();
        PlayerCumListActivity activity = launch(viewIntent("content://media/external/video/media/7"));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("content://media/external/video/media/7", player.getDataString());
        assertTrue(activity.isFinishing());

        preferences.edit().putString("preference_startup_mode", "1").commit();
        activity = launch(viewIntent("file:///sdcard/a.mp4"));
        Intent floating = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), floating.getComponent().getClassName());
        assertEquals("file:///sdcard/a.mp4", floating.getDataString());
        assertFalse(floating.getBooleanExtra("YoutubeVideo", true));
    }

    @Test
    public void aVideoOpenedWithoutReadPermissionFloatsOnceItIsGranted() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<PlayerCumListActivity> controller = Robolectric.buildActivity(
                PlayerCumListActivity.class, viewIntent("file:///sdcard/a.mp4")).setup();
        // Without read permission, a dialog explains the need before asking; its positive button
        // makes the request.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Floating Player requires permission to read files.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.pause();

        // As on a device, the screen resumes once the answer is in, before it is recreated.
        grantRead();
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent floating = shadowOf(app).getNextStartedService();
        assertEquals(FloatingService.class.getName(), floating.getComponent().getClassName());
        assertEquals("file:///sdcard/a.mp4", floating.getDataString());
    }

    @Test
    public void withoutOverlayPermissionTheDialogOpensItsSettingsAndTheReturnFloats() {
        grantRead();
        // Overlay permission is refused while FloatingMode asks for the floating player. The
        // dialog's positive button must send the user to the overlay settings for this package,
        // and no service starts yet.
        ShadowSettings.setCanDrawOverlays(false);
        Intent intent = viewIntent("https://example.org/v.mp4").putExtra("FloatingMode", true);
        PlayerCumListActivity activity = launch(intent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.prirelin.floatingplayer", settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The result code is 0, yet the service starts, so the return is judged by the overlay
        // permission and not by the code; the screen then finishes.
        shadowOf(activity).receiveResult(settings, 0, null);
        Intent floating = shadowOf(activity).getNextStartedService();
        assertEquals(FloatingService.class.getName(), floating.getComponent().getClassName());
        assertEquals("https://example.org/v.mp4", floating.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menusResetTheTutorialShareTheAppAndContactUs() {
        grantRead();
        PlayerCumListActivity activity = launch(null);
        preferences.edit().putBoolean("played_before", true).putBoolean("floated_before", true)
                .putBoolean("music_only_before", true).commit();

        // The tutorial item clears the three seen-before flags and tells the user to play a video.
        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        assertFalse(preferences.getBoolean("floated_before", true));
        assertFalse(preferences.getBoolean("music_only_before", true));
        assertFalse(preferences.getBoolean("played_before", true));
        assertEquals("Play any video to start tutorial", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.action_share_app);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing wraps an ACTION_SEND intent carrying the app's pitch text in a chooser.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Take a look at Floating Player."));

        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        // With no activity handling a mailto SENDTO, contact us shows a toast and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("There are no email clients installed or configured.", ShadowToast.getTextOfLatestToast());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers a mail client that matches SENDTO with a mailto scheme, so the second
        // contact-us click finds a handler and opens a chooser.
        android.content.ComponentName client = new android.content.ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(client);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(client, mail);
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Floating Player", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The settings item opens the settings activity.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
