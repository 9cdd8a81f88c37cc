/*
 * Checks, under Robolectric, the overlay card that PlayerGestureService shows and the density
 * scaling from FloatingService that sizes it. The first test creates the service, reads the card
 * through the static overlayLayout field, and follows it into and out of the window list from
 * FloatingServiceTest.windows(). The second test passes scaleForDensity the same size at each
 * density bucket.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlayerGestureServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theGestureServiceShowsACentredCardUntilItStops() {
        // Only create() is called and no start command is sent, so the card must already be up
        // after onCreate.
        ServiceController<PlayerGestureService> service = Robolectric.buildService(PlayerGestureService.class).create();
        RelativeLayout card = PlayerGestureService.overlayLayout;
        assertTrue(FloatingServiceTest.windows().contains(card));
        assertEquals(Color.LTGRAY, ((ColorDrawable) card.getBackground()).getColor());
        assertTrue(card.getChildAt(0) instanceof ImageView);
        assertTrue(card.getChildAt(1) instanceof TextView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) card.getLayoutParams();
        assertEquals(Gravity.CENTER, params.gravity);
        // The width is not a fixed 200 pixels: it goes through the same density scaling that
        // FloatingService uses.
        assertEquals(FloatingService.scaleForDensity(200, app.getResources().getDisplayMetrics()), params.width);
        // Destroying the service must remove the window it added.
        service.destroy();
        assertFalse(FloatingServiceTest.windows().contains(card));
    }
    @Test
    public void scaleForDensityHalvesThenScalesByTheBucket() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Each pair is a densityDpi and the expected result for a size of 101. The size is halved
        // first, 101 to 50 in integer division, and then scaled: low density gives 37.5, cut to
        // 37, and 420, which is no named bucket, gives 100, as xhigh does.
        int[][] cases = {{DisplayMetrics.DENSITY_LOW, 37}, {DisplayMetrics.DENSITY_MEDIUM, 50},
                {DisplayMetrics.DENSITY_HIGH, 75}, {DisplayMetrics.DENSITY_XHIGH, 100},
                {DisplayMetrics.DENSITY_XXHIGH, 150}, {DisplayMetrics.DENSITY_XXXHIGH, 200}, {420, 100}};
        for (int[] c : cases) {
            metrics.densityDpi = c[0];
            assertEquals(c[1], FloatingService.scaleForDensity(101, metrics));
        }
    }
}
