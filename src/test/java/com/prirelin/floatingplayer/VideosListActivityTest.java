/*
 * Tests VideosListActivity against rows added to the media provider through Media: which videos a
 * folder lists, how durations are shown, what a tap starts, the empty view, and the menu. Each
 * test opens the activity with the folder's name, relative path and volume as extras.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideosListActivityTest {

    @Before
    public void setUp() {
        Media.register();
    }

    private static VideosListActivity open(String name, String path, String volume) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideosListActivity.class)
                .putExtra("folder_name", name).putExtra("folder_path", path).putExtra("folder_volume", volume);
        return Robolectric.buildActivity(VideosListActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheFolderVideosWithTheirDurations() {
        // Only the two videos directly in Movies/Trips/ must show. The path is matched exactly, so
        // the subfolder Old and the parent Movies are left out.
        Media.addVideo("external_primary", "Movies/Trips/", "zoo.mp4", 3725000);
        Uri beach = Media.addVideo("external_primary", "Movies/Trips/", "beach.mp4", 75000);
        Media.addVideo("external_primary", "Movies/Trips/Old/", "old.mp4", 1000);
        Media.addVideo("external_primary", "Movies/", "other.mp4", 1000);

        VideosListActivity activity = open("Trips", "Movies/Trips/", "external_primary");

        assertEquals("Trips", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.listVideos);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // beach.mp4 comes first although it was inserted after zoo.mp4, so the rows are not kept
        // in insertion order.
        assertEquals("beach.mp4", text(first, R.id.tv_folder_name));
        // Durations are in milliseconds: 75000 is 1 min 15 s, shown as "01:15", and 3725000 is 1 h
        // 2 min 5 s, shown as "1:02:05", with the hour unpadded.
        assertEquals("01:15", text(first, R.id.tv_file_count));
        assertEquals("1:02:05", text(list.getAdapter().getView(1, null, list), R.id.tv_file_count));

        // The row view is passed as null, so the click handling must go by position alone.
        list.performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The intent carries the content URI that the insert returned, not a file path.
        assertEquals(beach, play.getData());
        assertEquals("beach.mp4", play.getStringExtra("title"));
        assertEquals("Movies/Trips/", play.getStringExtra("relative_path"));
        assertEquals("external_primary", play.getStringExtra("volume_name"));
    }

    @Test
    public void showsNoVideosFoundForAnEmptyFolder() {
        VideosListActivity activity = open("Empty", "Movies/Empty/", "external_primary");
        ListView list = activity.findViewById(R.id.listVideos);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No videos found", ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void menuResetsTheTutorialAndOpensSettings() {
        VideosListActivity activity = open("Trips", "Movies/Trips/", "external_primary");
        shadowOf(activity).clickMenuItem(R.id.action_tutorial);
        assertEquals("Play any video to start tutorial", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The settings intent was already taken by the getNextStartedActivity call above, so null
        // here shows that contact us starts no activity.
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
