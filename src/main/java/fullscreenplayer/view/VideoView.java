/*
 * Implements VideoPlayer on top of the platform VideoView so that a FullscreenController can drive
 * it. Each touch toggles that controller's visibility.
 */
package fullscreenplayer.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import fullscreenplayer.controller.FullscreenController;
import player.VideoPlayer;

/**
 * A VideoView driven by a FullscreenController. A touch shows or hides the controller.
 */
public class VideoView extends android.widget.VideoView implements VideoPlayer {

    private FullscreenController controller;
    /**
     * Starts true, so the first touch hides the controller.
     */
    private boolean controllerShown = true;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(FullscreenController controller) {
        this.controller = controller;
        // Wires the controller back to this view, so one call connects both sides.
        controller.setMediaPlayer(this);
    }

    public void setVideoUri(Uri uri, int startPosition) {
        setVideoURI(uri);
        seekTo(startPosition);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles, so it happens once per gesture. Returning true for every event
        // keeps the rest of the gesture on this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN && controller != null) {
            controllerShown = !controllerShown;
            if (controllerShown)
                controller.show();
            else
                controller.hide();
        }
        return true;
    }
}
