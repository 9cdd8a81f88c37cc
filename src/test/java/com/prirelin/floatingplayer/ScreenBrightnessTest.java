/*
 * Checks that ScreenBrightness reads the system brightness setting and writes it back clamped to
 * 0..255.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import display.ScreenBrightness;

@RunWith(RobolectricTestRunner.class)
public class ScreenBrightnessTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenBrightnessReadsAndWritesTheClampedSystemValue() {
        // While the stored value is null, the setting can't be read as a number, and getBrightness
        // must still give 0.
        Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, null);
        assertEquals(0, ScreenBrightness.getBrightness(app));
        ScreenBrightness.setBrightness(app, 120);
        assertEquals(120, ScreenBrightness.getBrightness(app));
        ScreenBrightness.setBrightness(app, 300);
        assertEquals(255, ScreenBrightness.getBrightness(app));
        ScreenBrightness.setBrightness(app, -5);
        // The raw setting is read here, with -1 as the default, so this shows that -5 is clamped
        // when it is written, not only when it is read.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
