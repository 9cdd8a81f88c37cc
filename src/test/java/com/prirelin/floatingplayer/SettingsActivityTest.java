/*
 * Drives SettingsActivity under Robolectric: its header list, and each preference fragment opened
 * on its own through intent extras. The helpers supply what the user or the system would: choose()
 * acts as the list dialog, click() acts as a tap, and running() sets the list of running services
 * that the fragments consult. Each test checks a summary, a switch or a side effect, such as the
 * floating window's size or a toast.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.WindowManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import clipboard.ClipboardWatcherService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * EXTRA_SHOW_FRAGMENT with EXTRA_NO_HEADERS makes the activity show only that fragment,
     * without the header list, so it is the first fragment in the manager. Each call builds a new
     * activity, so the fragment reads the current state afresh.
     */
    private static PreferenceFragment open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private static void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(RuntimeEnvironment.getApplication(), service);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // setServices replaces the whole list, so each call leaves only this one service running.
        shadowOf(manager).setServices(Collections.singletonList(info));
    }

    /** What choosing a value in the list's dialog does. */
    private static void choose(ListPreference preference, String value) {
        // The value is stored only when the listener accepts it. Every list passed here must have
        // a listener set, or this throws NullPointerException.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
            preference.setValue(value);
    }

    private static void click(PreferenceFragment fragment, String key) {
        // performClick runs the preference's own click handling, so a switch toggles and its
        // change listener fires, as on a tap.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
    }

    @Test
    public void showsTheFourHeaders() {
        // With no extras, the activity shows its headers in this order.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListAdapter headers = activity.getListView().getAdapter();
        String[] titles = {"General", "Floating player", "Full screen player", "YouTube assistant"};
        assertEquals(titles.length, headers.getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((PreferenceActivity.Header) headers.getItem(i)).title);
    }

    @Test
    public void listSummariesFollowTheirValues() {
        PreferenceFragment general = open(SettingsActivity.GeneralPreferenceFragment.class);
        ListPreference mode = (ListPreference) general.findPreference("preference_startup_mode");
        // A summary shows the entry for the chosen value, so the stored "0" appears as "Full
        // screen player".
        choose(mode, "0");
        assertEquals("Full screen player", mode.getSummary());
        assertEquals("0", mode.getValue());

        PreferenceFragment fullScreen = open(SettingsActivity.FullScreenPlayerPreferenceFragment.class);
        ListPreference orientation = (ListPreference) fullScreen.findPreference("preference_startup_orientation");
        // Here the value and its entry are the same text.
        choose(orientation, "Landscape");
        assertEquals("Landscape", orientation.getSummary());
    }

    @Test
    public void autoplayNextAndCloseAfterCompletionSwitchEachOtherOff() {
        PreferenceFragment floating = open(SettingsActivity.FloatingPlayerPreferenceFragment.class);
        SwitchPreference autoplay = (SwitchPreference) floating.findPreference("preference_floating_autoplay_next");
        SwitchPreference close = (SwitchPreference) floating.findPreference("preference_close_after_completion");
        // Traced: autoplay goes on; turning close on turns autoplay off; turning autoplay on turns
        // close off; turning autoplay off leaves close off. At most one of the two is on, and
        // turning one off never turns the other on.
        click(floating, "preference_floating_autoplay_next");
        assertTrue(autoplay.isChecked());
        click(floating, "preference_close_after_completion");
        assertTrue(close.isChecked());
        assertFalse(autoplay.isChecked());
        click(floating, "preference_floating_autoplay_next");
        assertTrue(autoplay.isChecked());
        assertFalse(close.isChecked());
        click(floating, "preference_floating_autoplay_next");
        assertFalse(autoplay.isChecked());
        assertFalse(close.isChecked());
    }

    @Test
    public void aPlayerSizeChangeResizesTheRunningFloatingWindow() {
        // Starts the floating service with a video so that its window exists, and lists the
        // service as running in the ActivityManager.
        FloatingServiceTest.start(new Intent().setData(android.net.Uri.parse("file:///sdcard/a.mp4")));
        running(FloatingService.class);
        PreferenceFragment floating = open(SettingsActivity.FloatingPlayerPreferenceFragment.class);
        ListPreference size = (ListPreference) floating.findPreference("preference_player_size");
        choose(size, "2");
        assertEquals("Large", size.getSummary());
        // "2" is Large: the width is 70% of the screen's smaller side and the height is 9/16 of
        // that width, both truncated, so a 320-pixel side gives 224 by 126.
        int smallest = Math.min(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) FloatingService.playerLayout.getLayoutParams();
        assertEquals((int) (smallest * 0.7), params.width);
        assertEquals((int) (smallest * 0.7) * 9 / 16, params.height);

        ListPreference edge = (ListPreference) floating.findPreference("preference_edge_scrolling");
        // Changing another floating setting must leave the size as it was set.
        choose(edge, "0");
        assertEquals("Seek on both edges", edge.getSummary());
        assertEquals((int) (smallest * 0.7), FloatingService.playerLayout.getLayoutParams().width);
    }

    @Test
    public void theAssistantSwitchShowsWhetherItRunsAndTheDeprecationToast() {
        // The switch is expected to reflect whether ClipboardWatcherService is listed as running.
        running(ClipboardWatcherService.class);
        PreferenceFragment assistant = open(SettingsActivity.YoutubeAssistantPreferenceFragment.class);
        assertTrue(((SwitchPreference) assistant.findPreference("preference_youtube_assistant")).isChecked());
        // With no quality chosen, the summary shows "High".
        assertEquals("High", assistant.findPreference("preference_yta_quality").getSummary());

        // This replaces the list, so the assistant service is no longer running. The fragment is
        // reopened because it reads that state when it is built.
        running(FloatingService.class);
        assistant = open(SettingsActivity.YoutubeAssistantPreferenceFragment.class);
        SwitchPreference enable = (SwitchPreference) assistant.findPreference("preference_youtube_assistant");
        assertFalse(enable.isChecked());
        // Turning the switch on still succeeds, and it shows the deprecation toast.
        click(assistant, "preference_youtube_assistant");
        assertTrue(enable.isChecked());
        assertEquals("Youtube assistant has now been deprecated", ShadowToast.getTextOfLatestToast());
    }
}
