package display;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class ScreenBrightness {
    /**
     * A missing setting also returns 0, so callers cannot tell it apart from a stored brightness
     * of zero.
     */
    public static int getBrightness(Context context) {
        ContentResolver cResolver = context.getContentResolver();
        int brightness = 0;

        try {
            brightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // brightness stays 0 when the setting is missing
        }

        return brightness;
    }

    /**
     * Out-of-range input is clamped rather than rejected, e.g. -5 is written as 0 and 300 as 255.
     */
    public static void setBrightness(Context context, int value) {
        ContentResolver cResolver = context.getContentResolver();

        //Clamp the value to 0..255 and write it as the system brightness
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, (value < 0) ? 0 : (value > 255) ? 255 : value);
    }
}
