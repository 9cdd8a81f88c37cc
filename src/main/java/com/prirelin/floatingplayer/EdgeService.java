/*
 * Places two transparent, non-focusable overlay strips along the left and right screen edges and
 * turns touches on them into player controls for the media held by FloatingService. A shared touch
 * listener records which strip was touched, reloads the scrolling-mode preference and feeds each
 * event to one GestureDetector. The detector's listener handles two gestures: an inward fling
 * plays the previous or next playlist item, and vertical scrolling seeks or changes music volume
 * depending on mode and side. Each touch-down adds a small centred feedback window that appears
 * once scrolling starts and is removed on lift or cancel. The gestureActive and seekPaused flags
 * carry state from the scroll callbacks to that lift handling.
 */
package com.prirelin.floatingplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.GestureDetectorCompat;

import java.io.IOException;

public class EdgeService extends Service {

    private VideoView videoView;
    private static GestureDetectorCompat gestureDetector;
    private RelativeLayout leftEdge;
    private RelativeLayout rightEdge;
    private WindowManager.LayoutParams leftEdgeParams;
    private WindowManager.LayoutParams rightEdgeParams;
    private WindowManager windowManager;
    private Context context;
    /**
     * Swipe thresholds in pixels, computed from screen density in onCreate and read only by
     * onFling.
     */
    private int SWIPE_MIN_DISTANCE;
    private int SWIPE_THRESHOLD_VELOCITY;
    /**
     * 0 for the left strip and 1 for the right, set by the touch listener on every event before
     * the detector runs.
     */
    private int edgeSide;
    public RelativeLayout gestureOverlay;
    public ImageView gestureImage;
    public TextView gestureText;
    /**
     * Set once a seek or volume step has been applied in the current gesture, and cleared on lift
     * or cancel; onScroll uses it to switch from total to incremental distances.
     */
    private boolean gestureActive = false;
    /**
     * Set by seeking so that the lift handler restarts playback it paused; a volume-only gesture
     * leaves it false.
     */
    private boolean seekPaused = false;
    private MediaPlayer mediaPlayer = null;
    private SharedPreferences sharedPref;
    /**
     * Value of the edge-scrolling preference: "0", "1" or "2" selects a mode in dispatchScroll,
     * and any other value, including the empty default, disables scroll actions.
     */
    private String scrolling = "";

    public EdgeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager.LayoutParams rightParams = (WindowManager.LayoutParams) rightEdge.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Only the height is recomputed: screen height minus the status bar and the same scaled
        // top offset used at setup. For example, 2000 px, a 60 px status bar and a 300 px offset
        // give 1640 px.
        rightParams.height = dm.heightPixels - getStatusBarHeight() - FloatingService.scaleForDensity(100, dm);
        WindowManager.LayoutParams leftParams = (WindowManager.LayoutParams) leftEdge.getLayoutParams();
        leftParams.height = rightParams.height;
        // Removing and re-adding both strips applies the new height. The width stays as computed
        // in setupEdgeViews and does not follow the new screen width.
        windowManager.removeViewImmediate(rightEdge);
        windowManager.removeViewImmediate(leftEdge);
        windowManager.addView(rightEdge, rightParams);
        windowManager.addView(leftEdge, leftParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        final DisplayMetrics dm = getResources().getDisplayMetrics();

        // Both values scale with dpi relative to the 160 dpi baseline, rounded by adding 0.5
        // before truncation. At 480 dpi the factor is 3, so the distance is 3 px and the velocity
        // 600 px/s.
        SWIPE_MIN_DISTANCE = (int) (1.0f * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT + 0.5);
        SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT + 0.5);

        // The video view and media player are taken from FloatingService once here; playAdjacent
        // and the gesture code read FloatingService.mediaPlayer again for the current player.
        videoView = FloatingService.getVideoView();
        mediaPlayer= FloatingService.mediaPlayer;
        setupEdgeViews(dm);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (rightEdge != null)
            windowManager.removeView(rightEdge);
        windowManager.removeView(leftEdge);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void setupEdgeViews(DisplayMetrics dm) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // For example, a 1080 px wide screen gives (int) 60.048 = 60 px per strip.
        int edgeWidth = (int) (0.0556 * dm.widthPixels); // 5.56% of the screen width

        // Narrower screens use a width of 40 scaled by FloatingService.scaleForDensity instead of
        // the percentage.
        if (dm.widthPixels < 720)       // Fixed minimum width on screens narrower than 720px
            edgeWidth = FloatingService.scaleForDensity(40, dm);

        int overlayType;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;

        // FLAG_NOT_FOCUSABLE keeps keys and input focus with whatever is underneath, so the strip
        // only takes touches that land on it. The WRAP_CONTENT height is replaced below.
        rightEdgeParams = new WindowManager.LayoutParams(
                edgeWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        rightEdgeParams.gravity = Gravity.TOP | Gravity.RIGHT;
        rightEdgeParams.x = 0;
        // The scaled y offset leaves a band at the top free of strips. The height subtracts that
        // same offset plus the status bar, so the strip reaches the bottom of the screen.
        rightEdgeParams.y = FloatingService.scaleForDensity(100, dm);
        rightEdgeParams.height = dm.heightPixels - getStatusBarHeight() - FloatingService.scaleForDensity(100, dm);
        rightEdgeParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        rightEdge = new RelativeLayout(context);
        rightEdge.setId(R.id.right_edge);
        rightEdge.setBackgroundColor(Color.TRANSPARENT);
        rightEdge.setPadding(0, 0, 0, 0);

        leftEdge = new RelativeLayout(context);
        leftEdge.setId(R.id.left_edge);
        leftEdge.setBackgroundColor(Color.TRANSPARENT);
        leftEdge.setPadding(0, 0, 0, 0);

        leftEdgeParams = new WindowManager.LayoutParams(
                edgeWidth,
                WindowManager.LayoutParams.WRAP_CONTENT,
                overlayType,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        leftEdgeParams.gravity = Gravity.TOP | Gravity.LEFT;
        leftEdgeParams.x = 0;
        leftEdgeParams.y = FloatingService.scaleForDensity(100, dm);
        leftEdgeParams.height = dm.heightPixels - getStatusBarHeight() - FloatingService.scaleForDensity(100, dm);
        leftEdgeParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;

        // Both edges share one touch listener and gesture detector
        rightEdge.setOnTouchListener(edgeTouchListener);
        leftEdge.setOnTouchListener(edgeTouchListener);
        // The detector is created before the strips are added to the window manager, so it exists
        // before any touch can arrive.
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        windowManager.addView(rightEdge, rightEdgeParams);
        windowManager.addView(leftEdge, leftEdgeParams);

    }

    private View.OnTouchListener edgeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Edge side and scrolling mode are refreshed before the detector sees the event, so
            // its first scroll already uses them. onDown returns false, so ACTION_DOWN always
            // takes the else branch.
            scrolling = sharedPref.getString("preference_edge_scrolling", "");
            if (v.getId() == R.id.left_edge)
                edgeSide = 0;
            else if (v.getId() == R.id.right_edge)
                edgeSide = 1;
            // True only when onScroll handled a move; down, lift and cancel events fall to the
            // else branch.
            if (gestureDetector.onTouchEvent(event)) {
                gestureDetector.onTouchEvent(event);
                return true;
            } else {
                // onFling and onSingleTapUp return false, so the closing ACTION_UP, or a cancel,
                // normally lands here. Playback paused by a seek gesture is resumed; a volume
                // gesture leaves it as it was.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (gestureActive) {
                            gestureActive = false;
                            if (videoView != null && seekPaused)
                                videoView.start();
                            MediaPlayer player = FloatingService.mediaPlayer;
                            if (player != null && seekPaused)
                                player.start();
                            seekPaused = false;
                        }
                        // Removes the window that onDown added for this gesture. A new one is
                        // added on every touch-down, so removing it here keeps at most one per
                        // gesture.
                        windowManager.removeViewImmediate(gestureOverlay);
                        break;
                }
                return false;
            }
        }
    };

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own dimension by name. A resource id of 0 means it was not
        // found, and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        // lastY holds the y of the previous handled scroll event. counter paces volume steps and
        // is reset at each touch-down.
        float lastY = 0;
        int counter;
        @Override
        public boolean onDown(MotionEvent e) {
            counter = 0;
            // The feedback window is added here but stays invisible until the first scroll, so a
            // tap or a fling never shows it.
            createGestureOverlay();
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (edgeSide == 0) {                                                                    //Swipe left to right when on left edge, so previous song
                // Only a left-to-right fling on the left strip counts. At 480 dpi it must travel
                // more than 3 px with a horizontal speed above 600 px/s to play the previous item.
                if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("Edge Service", "LTR Swipe");
                    playAdjacent(-1);
                }
            }else if (edgeSide == 1) {                                                              //Swipe right to left when on right edge, so next song
                // The mirror case on the right strip: a right-to-left fling past the same
                // thresholds plays the next item.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                        Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.d("Edge Service", "RTL Swipe");
                    playAdjacent(1);
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Both differences are measured from the down event that started the gesture, not from
            // the previous move.
            final float DIFF_X = e2.getX() - e1.getX();
            final float DIFF_Y = e2.getY() - e1.getY();

            showGestureOverlay();
            // Until a step has been applied, a move is dispatched only when it is more vertical
            // than horizontal, and it uses the whole distance since touch-down. If the mode
            // disables scrolling, gestureActive stays false and every move comes back here.
            if (!gestureActive) {                                                                   // There was no scroll before
                if (Math.abs(DIFF_Y) > Math.abs(DIFF_X)) {                                          // Difference is more on the y
                    lastY = e2.getY();
                    dispatchScroll(DIFF_Y);
                }
            }else if (gestureActive){                                                               // Scroll was active before and is active now
                // Once active, only the distance since the last handled event is sent. For
                // example, lastY 500 and a new y of 480 give -20, and lastY becomes 480.
                float diff = e2.getY() - lastY;
                lastY = e2.getY();
                dispatchScroll(diff);
            }

            return true;
        }

        private void dispatchScroll(float diff){
            // Mode "0" seeks on both edges, "1" puts volume on the left and seeking on the right,
            // and "2" swaps them.
            switch(scrolling){
                case "0":
                    seekPlayback(diff);
                    break;
                case "1":
                    if (edgeSide == 0)
                        adjustVolume(diff);
                    else if (edgeSide == 1)
                        seekPlayback(diff);
                    break;
                case "2":
                    if (edgeSide == 0)
                        seekPlayback(diff);
                    else if (edgeSide == 1)
                        adjustVolume(diff);
                    break;
            }
        }

        private void seekPlayback(float increment){
            gestureActive = true;
            seekPaused = true;
            MediaPlayer player = FloatingService.mediaPlayer;
            // Every dispatched move shifts playback by this fixed 750 ms, whatever its length.
            int seekStep = 750;
            // A negative difference means the finger moved up, which seeks forward. For example,
            // from 10000 ms an upward move pauses playback and seeks to 10750. A difference of
            // zero changes nothing but still sets both flags.
            if (increment < 0) {
                // Seeks go to FloatingService.mediaPlayer when it exists; otherwise the video view
                // is used.
                if (player != null){
                    player.pause();
                    int position = player.getCurrentPosition();
                    position = position + seekStep;
                    player.seekTo(position);
                    gestureImage.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    gestureText.setText(PlayerActivity.formatTime(player.getCurrentPosition()));
                }else {
                    videoView.pause();
                    int position = videoView.getCurrentPosition();
                    position = position + seekStep;
                    videoView.seekTo(position);
                    gestureImage.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    gestureText.setText(PlayerActivity.formatTime(videoView.getCurrentPosition()));
                }
            } else if (increment > 0) {                                                             // If swipe from top to bottom
                if (player != null){
                    player.pause();
                    int position = player.getCurrentPosition();
                    position = position - seekStep;
                    player.seekTo(position);
                    gestureImage.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    gestureText.setText(PlayerActivity.formatTime(player.getCurrentPosition()));
                }else {
                    videoView.pause();
                    int position = videoView.getCurrentPosition();
                    position = position - seekStep;
                    videoView.seekTo(position);
                    gestureImage.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    gestureText.setText(PlayerActivity.formatTime(videoView.getCurrentPosition()));
                }
            }
        }

        private void adjustVolume(float increment){
            gestureActive = true;
            // The counter increases on every call, and a volume step is applied only on the call
            // where it reaches exactly 4, which slows the change down compared with the rate of
            // move events.
            counter++;

            if (increment < 0){
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // For example, after touch-down the first three upward calls return below without
                // changing anything, and the fourth raises volume 7 to 8 and resets the counter.
                if(counter==4){
                    volume++;
                    counter=0;
                }

                // The new level is clamped to the range from 0 to the stream maximum before it is
                // applied.
                if(volume<0)
                    volume = 0;
                if(volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if(counter!=0)
                    return;
                // Flags 0 sets the level without showing the system volume panel; the feedback
                // window shows the new level instead.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                gestureImage.setImageResource(R.drawable.ic_volume_up_white_36dp);
                gestureText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
            } else if (increment > 0){
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Downward movement lowers the volume by one step, on the same four-call pacing as
                // raising it.
                if(counter==4){
                    volume--;
                    counter=0;
                }

                if(volume<0)
                    volume = 0;
                if(volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if(counter!=0)
                    return;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                gestureImage.setImageResource(R.drawable.ic_volume_down_white_36dp);
                gestureText.setText(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + "");
            }
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        private void createGestureOverlay() {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int size = 200;
            int gap = 100;
            size = FloatingService.scaleForDensity(size, dm);
            gap = FloatingService.scaleForDensity(gap, dm);
            gestureOverlay = new RelativeLayout(context);

            // Before Android O this window uses TYPE_SYSTEM_ALERT, while the edge strips use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.CENTER;
            gestureOverlay.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            gestureOverlay.setPadding(0, 0, 0, 0);

            // Show icon in overlay
            gestureImage = new ImageView(context);
            // The id is needed so that the text's RIGHT_OF rule can place the text beside the
            // icon.
            gestureImage.setId(R.id.gesture_image_view);
            gestureImage.setPadding(8, 8, 16, 8);

            gestureText = new TextView(context);
            gestureText.setTextColor(Color.WHITE);
            gestureText.setPadding(0, 8, 16, 8);

            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);

            RelativeLayout.LayoutParams textParams= new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            textParams.addRule(RelativeLayout.RIGHT_OF, R.id.gesture_image_view);
            textParams.addRule(RelativeLayout.CENTER_VERTICAL);
            gestureOverlay.addView(gestureImage, imageParams);
            gestureOverlay.addView(gestureText, textParams);

            // The window is added centred on screen and then hidden; showGestureOverlay makes it
            // visible on the first scroll, and the touch listener removes it on lift or cancel.
            windowManager.addView(gestureOverlay, params);
            gestureOverlay.setVisibility(View.INVISIBLE);
        }

        private void showGestureOverlay() {
            gestureOverlay.setVisibility(View.VISIBLE);
        }

    };

    /**
     * offset is -1 or +1. At either end of the list the index is out of range, uri stays null and
     * nothing changes. If the current item is not in the list, indexOf gives -1, so +1 picks the
     * first item.
     */
    public void playAdjacent(int offset) {
        // The position is found by matching the current URI string in the playlist.
        int index = FloatingService.playlist.indexOf (FloatingService.currentUriString);
        Uri uri = null;
        try {
            // For example, with three items and the current item at index 2, offset +1 asks for
            // index 3, which throws, so nothing changes.
            uri = Uri.parse(FloatingService.playlist.get(index + offset));
        } catch (IndexOutOfBoundsException e){}

        if (uri != null) {
            FloatingService.currentUriString = uri.toString();
            // check what is playing
            MediaPlayer player = FloatingService.mediaPlayer;
            if (player != null){
                // music
                mediaPlayer = player;
                // For music, the shared player is stopped, reset and given the new source.
                // prepareAsync returns at once, and the shared seek position is reset to 0 before
                // that.
                player.stop();
                try {
                    FloatingService.setSeekPosition(0);
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.prepareAsync();
                    ImageButton actionButton = FloatingService.musicControls.findViewById(R.id.action_button);
                    // The play/pause button in FloatingService's music controls is switched to its
                    // pause icon.
                    actionButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
                } catch (IOException e) {
                    // If the source cannot be set, the error is only printed, and the player is
                    // left reset with no source.
                    e.printStackTrace();
                }
            } else {
                // video
                videoView.pause();
                // For video, the new URI is loaded and played from the start.
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                videoView.seekTo(0);
                videoView.start();
            }

            FloatingService.videoUri = uri;
            int start = 0;
            // The title is the last path segment up to its last dot. For example, "song.mp3" gives
            // finish 4 and the title "song", and a name with no dot is used whole.
            int finish = uri.getLastPathSegment().lastIndexOf(".");
            if (finish == -1)
                finish = uri.getLastPathSegment().length();
            Log.d("Edge Service", "Uri " + uri);
            Log.d("Edge Service", "Start " + start + "\tLast " + finish);
            FloatingService.title = uri.getLastPathSegment()
                    .substring(start, finish).replace("%20", " ");
        }
    }
}
