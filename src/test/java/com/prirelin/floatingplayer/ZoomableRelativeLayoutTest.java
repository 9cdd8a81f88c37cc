/*
 * Checks ZoomableRelativeLayout's zoom. A 10-pixel red child is drawn into a bitmap after zooming,
 * then the pivot and scale are read from the layout's fields, and its settling animation is
 * stepped by hand.
 */
package com.prirelin.floatingplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomableRelativeLayoutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theZoomableLayoutScalesItsChildrenAroundTheFocus() {
        ZoomableRelativeLayout layout = new ZoomableRelativeLayout(app, null);
        View child = new View(app);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new RelativeLayout.LayoutParams(10, 10));
        // Measured and laid out at 100 by 100, so the child covers 0..10 before any zoom.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);

        layout.zoomBy(2, 0, 0);
        assertEquals(2f, layout.scale, 0);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Scale 2 around the top-left corner stretches the child to 0..20, so (15, 15) is red and
        // (25, 25) stays transparent, 0.
        assertEquals(Color.RED, bitmap.getPixel(15, 15));
        assertEquals(0, bitmap.getPixel(25, 25));

        // Zooming out moves the pivot halfway to the centre for a factor of 0.5.
        layout.zoomBy(0.5f, 0, 0);
        assertEquals(1f, layout.scale, 0);
        // The pivot moves halfway from 0 toward the centre, which is 50.
        assertEquals(25f, layout.pivotX, 0);

        layout.zoomBy(0.25f, 0, 0);
        // At scale 0.25, animateZoom starts a settling animation, and 300 ms in the scale is 0.5.
        layout.animateZoom();
        Animation back = layout.getAnimation();
        back.setStartTime(0);
        // The start time is set and a frame is requested directly, so the animation advances
        // without a running clock.
        back.getTransformation(300, new Transformation());
        assertEquals(0.5f, layout.scale, 0.001);

        layout.setZoom(30, 0, 0);
        // Scale 30 is likewise brought to 20.
        layout.animateZoom();
        back = layout.getAnimation();
        back.setStartTime(0);
        back.getTransformation(300, new Transformation());
        assertEquals(20f, layout.scale, 0.001);

        layout.clearAnimation();
        // clearAnimation removes the old animation first, so a null result shows that scale 5
        // needs no settling.
        layout.setZoom(5, 0, 0);
        layout.animateZoom();
        assertNull(layout.getAnimation());
    }
}
