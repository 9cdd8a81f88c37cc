/*
 * Shows a small overlay window for as long as the service runs. onCreate adds a light-gray layout,
 * centered on screen, that holds an image at its left edge and a white text view at its right
 * edge, and onDestroy removes it. The window manager, layout and both child views are public
 * statics, so other code can change the image and title while the service is alive. Binding
 * throws, so the service can only be started.
 */
package com.prirelin.floatingplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlayerGestureService extends Service {

    private static Context appContext;
    /**
     * These statics are assigned in addOverlayView and stay null until the service is first
     * created.
     */
    public static WindowManager windowManager;
    public static RelativeLayout overlayLayout;

    public static ImageView thumbnail;
    public static TextView titleView;
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        addOverlayView();
    }

    private void addOverlayView() {
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // The window size comes from passing 200 and 100 with the display metrics to
        // FloatingService.scaleForDensity.
        int playerWidth = FloatingService.scaleForDensity(200, metrics);
        int playerHeight = FloatingService.scaleForDensity(100, metrics);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                playerWidth,
                playerHeight,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER;

        overlayLayout = new RelativeLayout(appContext);
        overlayLayout.setBackgroundColor(Color.LTGRAY);
        overlayLayout.setPadding(0, 0, 0, 0);
        thumbnail = new ImageView(appContext);
        titleView = new TextView(appContext);
        titleView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        overlayLayout.addView(thumbnail, imgParams);
        overlayLayout.addView(titleView, textParams);
        windowManager.addView(overlayLayout, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same layout instance that addOverlayView added.
        windowManager.removeView(overlayLayout);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
