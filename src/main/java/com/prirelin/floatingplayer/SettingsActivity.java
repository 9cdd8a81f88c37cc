/*
 * Builds the settings screen from a header list, where each header opens one of the static
 * preference fragments below, and each fragment loads its own XML preference set. The activity's
 * onCreate stores the display metrics and the activity manager in static fields, which the shared
 * static change listener and the fragments read later. Bound list preferences show their chosen
 * entry as summary, and a new player size is applied at once to the running floating player's
 * window. Every fragment opts into the options menu, so Up starts a fresh SettingsActivity.
 */
package com.prirelin.floatingplayer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import clipboard.ClipboardWatcherService;

import java.util.List;

public class SettingsActivity extends DelegatingActivity {

    /**
     * Masks the size bits of screenLayout and accepts only the extra-large class: a large screen,
     * value 3, stays below XLARGE, value 4, and so gets a single pane.
     */
    private static boolean isLargeScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Set in onCreate and read from static code: the change listener uses both to size the
     * floating player, and the assistant fragment uses the manager to check its service. Both hold
     * null until an instance of this activity has been created.
     */
    private static ActivityManager activityManager;
    private static DisplayMetrics displayMetrics;

    /**
     * Matches by fully qualified class name against each service that getRunningServices reports,
     * with no limit on the count; an empty list gives false.
     */
    private static boolean isServiceRunning(Class<?> serviceClass, ActivityManager activityManager) {
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void initialize() {
        getSupportActionBar();
    }

    private static Context activityContext;

    /**
     * Only this activity's own fragments may be loaded, which stops
     * fragment injection from other applications.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || FullScreenPlayerPreferenceFragment.class.getName().equals(fragmentName)
                || FloatingPlayerPreferenceFragment.class.getName().equals(fragmentName)
                || YoutubeAssistantPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * One listener instance is shared by every preference passed to bindPreferenceSummary. Any
     * change in a bound preference runs through here, both on user edits and on the first call
     * made at binding time.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // toString gives the string used both for the list lookup and for the plain summary of
            // other preference types.
            String stringValue = value.toString();
            System.out.println("Prefssss");
            if (preference instanceof ListPreference) {

                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value is not one of the entry values, for
                // example the empty string used at binding when nothing is stored yet; the summary
                // is then set to null.
                int index = listPreference.findIndexOfValue(stringValue);

                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                // The live resize runs only while FloatingService is running, is not in music-only
                // mode, and the key is the player size; otherwise only the summary changes. It
                // reads the static displayMetrics and activityManager, so onCreate must have
                // filled them first.
                if (isServiceRunning(FloatingService.class, activityManager) && !FloatingService.musicOnlyMode && preference.getKey().equals("preference_player_size")) {
                    int width, height;
                    // The shorter screen side is the base, so the chosen size does not change with
                    // orientation. For 1080 x 1920 pixels and value "2", the width is (int)(1080 *
                    // 0.7) = 756.
                    int smallestScreenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    switch (stringValue) {
                        case "0":
                            width = (int) (smallestScreenWidth * 0.5417);
                            break;
                        case "1":
                            width = (int) (smallestScreenWidth * 0.62);
                            break;
                        case "2":
                            width = (int) (smallestScreenWidth * 0.7);
                            break;
                        case "3":
                            width = (int) (smallestScreenWidth * 0.82);
                            break;
                        // Any value outside "0" to "3" falls back to the smallest factor, the same
                        // as "0".
                        default:
                            width = (int) (smallestScreenWidth * 0.5417);
                            break;
                    }
                    // Keeps a 16:9 shape with integer division: 756 * 9 = 6804, and 6804 / 16
                    // truncates to 425.
                    height = (width * 9) / 16;
                    System.out.println("Width: " + width + "\tHeight: " + height);
                    WindowManager wm = FloatingService.getWindowManager();
                    // Edits the layout parameters of the static player view in place;
                    // updateViewLayout then applies the new width and height to the overlay that
                    // is already attached.
                    WindowManager.LayoutParams parameters = (WindowManager.LayoutParams) FloatingService.playerLayout.getLayoutParams();
                    parameters.width = width;
                    parameters.height = height;
                    wm.updateViewLayout(FloatingService.playerLayout, parameters);
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
                System.out.println("Pref changed");
                System.out.println(preference instanceof SwitchPreference);
                System.out.println(preference.getKey().equals("preference_youtube_assistant"));
                System.out.println(preference instanceof SwitchPreference && preference.getKey().equals("preference_youtube_assistant"));
                // Only a switch with exactly this key reaches DialogUtils.showDeprecatedToast,
                // which is given the static PlayerActivity.context.
                if (preference instanceof SwitchPreference && preference.getKey().equals("preference_youtube_assistant")) {
                    System.out.println("Youtube Assistant");
                    DialogUtils.showDeprecatedToast(PlayerActivity.context);
                }
            }
            // Returning true lets the framework store the new value after the summary has been
            // set.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Each header loaded here names a fragment class, and that class must pass isValidFragment
        // or it will not be shown.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        // These assignments fill the static fields that the shared listener and the fragments rely
        // on.
        displayMetrics = getResources().getDisplayMetrics();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityContext = this;
    }

    @Override
    public boolean onIsMultiPane() {
        // Headers and content side by side only on extra-large screens, as judged by
        // isLargeScreen.
        return isLargeScreen(this);
    }

    /**
     * This fragment shows general preferences.
     */
    @TargetApi(11)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // setHasOptionsMenu(true) is what routes the Up item to onOptionsItemSelected below;
            // only the startup mode summary is bound here.
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummary(findPreference("preference_startup_mode"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Up starts a new SettingsActivity, which shows the header list again, and returns
            // true so the item counts as handled; other items go to the superclass.
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows the floating player preferences.
     */
    @TargetApi(11)
    public static class FloatingPlayerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_floatingplayer);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummary(findPreference("preference_edge_scrolling"));
            bindPreferenceSummary(findPreference("preference_player_size"));
            // The two click listeners below keep autoplay-next and close-after-completion from
            // both being on. A SwitchPreference toggles itself before its click listener runs, so
            // isChecked gives the new state: turning one on clears the other, while turning one
            // off leaves the other alone.
            SwitchPreference autoPlayNextPreference = (SwitchPreference) findPreference("preference_floating_autoplay_next");

            autoPlayNextPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (((SwitchPreference) preference).isChecked()) {
                        SwitchPreference switchPreference = (SwitchPreference) findPreference("preference_close_after_completion");
                        switchPreference.setChecked(false);
                    }
                    // Returning false leaves the click unconsumed, so the preference framework
                    // still handles it further.
                    return false;
                }
            });
            SwitchPreference closeAfterCompletionPreference = (SwitchPreference) findPreference("preference_close_after_completion");
            closeAfterCompletionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (((SwitchPreference) preference).isChecked()) {
                        // Uses the switch found above through the captured local instead of a
                        // second lookup.
                        autoPlayNextPreference.setChecked(false);
                    }
                    return false;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows the full screen player preferences.
     */
    @TargetApi(11)
    public static class FullScreenPlayerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Loads the full screen player set and binds only the startup orientation summary.
            addPreferencesFromResource(R.xml.pref_fullscreenplayer);
            setHasOptionsMenu(true);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value.
            bindPreferenceSummary(findPreference("preference_startup_orientation"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Same Up handling as the other fragments.
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows the YouTube assistant preferences.
     */
    public static class YoutubeAssistantPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_youtubeassistant);
            setHasOptionsMenu(true);
            SwitchPreference enableDisablePreference = (SwitchPreference) findPreference("preference_youtube_assistant");
            // The switch reflects whether the assistant service is currently running.
            enableDisablePreference.setChecked(isServiceRunning(ClipboardWatcherService.class, activityManager));
            enableDisablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the Boolean the switch is moving to. The listener applies it
                    // with setChecked and returns false, so the framework does not apply the same
                    // change a second time; turning on calls showDeprecatedToast and turning off
                    // calls DialogUtils.doNothing.
                    boolean val = (Boolean) newValue;
                    enableDisablePreference.setChecked(val);
                    if (val) {
                        DialogUtils.showDeprecatedToast(getActivity().getApplicationContext());
                    } else {
                        DialogUtils.doNothing(getActivity().getApplicationContext());
                    }
                    return false;
                }
            });
            // The quality list goes through the shared listener, so its summary shows the chosen
            // entry.
            bindPreferenceSummary(findPreference("preference_yta_quality"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
