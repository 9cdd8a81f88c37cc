/*
 * Replaces MediaController's built-in controls with its own inflated layout, whose buttons and
 * seek bar act on the CustomVideoView found in the anchor view. setAnchorView must run first,
 * because it finds the video view, inflates the layout and binds the controls, and most other
 * methods return early while these are null. A MessageHandler posts message 1 to hide the controls
 * after a timeout and message 2 to refresh progress about once a second. Showing and hiding also
 * toggle PlayerActivity's static orientation and music-only buttons, and skipping reads and writes
 * PlayerActivity's static video queue and current URI, so those must be set up before this
 * controller is used.
 */
package com.prirelin.floatingplayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for the video player: "Previous", "Rewind",
 * "Play/Pause", "Fast Forward", "Next" and a progress slider. It keeps the
 * controls in sync with the state of the video view.
 * <p>
 * The controls disappear if left idle for three seconds.
 */
public class PlayerController extends MediaController {
    /**
     * Static, so each bindViews call replaces it and the most recently bound controller's bar is
     * the one exposed.
     */
    public static SeekBar seekBar;
    /**
     * Set true by show(int) and false by hide. It limits the first-show setup to once per showing
     * and keeps the progress loop running.
     */
    private boolean controlsVisible = false;
    private View controllerView;
    private CustomVideoView videoView;
    /**
     * True while the user drags the seek bar. updateProgress then returns 0 without touching the
     * views, and the progress loop stops.
     */
    private boolean seeking = false;
    private Context context;


    private TextView currentTimeView;
    private TextView endTimeView;
    private ImageButton pauseButton;
    private ImageButton ffwdButton;
    private ImageButton rewButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private Activity activity;

    StringBuilder timeBuilder;

    /**
     * Created with the instance. It holds the controller only weakly.
     */
    private Handler handler = new MessageHandler(this);

    public PlayerController(Activity activity) {
        super(activity);
        context = activity;
        this.activity = activity;
    }

    /**
     * Inflated with no parent, so the layout root's own layout params are ignored; setAnchorView
     * supplies FrameLayout params instead.
     */
    private View getControllerView() {
        Log.d("PlayerController", "in getControllerView");
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.media_controller, null);
        bindViews(v);
        return v;
    }

    /**
     * First disables pause, rewind and forward where the video view lacks that capability. The
     * second pass runs only when forward is disabled and turns back on any of the three the video
     * now supports.
     */
    private void disableUnsupportedButtons() {
        Log.d("PlayerController", "In disableButtons");
        if (videoView == null) {
            return;
        }

        // If a capability call throws IncompatibleClassChangeError, the error is swallowed and the
        // buttons keep whatever state they had reached.
        try {
            if (pauseButton != null && !videoView.canPause()) {
                Log.d("PlayerController", "pause disabled");
                pauseButton.setEnabled(false);
            }
            if (rewButton != null && !videoView.canSeekBackward()) {
                Log.d("PlayerController", "rewind disabled");
                rewButton.setEnabled(false);
            }
            if (ffwdButton != null && !videoView.canSeekForward()) {
                Log.d("PlayerController", "forward disabled");
                ffwdButton.setEnabled(false);
            }

            if (!ffwdButton.isEnabled()) {
                if (pauseButton != null && videoView.canPause()) {
                    Log.d("PlayerController", "pause enabled");
                    pauseButton.setEnabled(true);
                }
                if (rewButton != null && videoView.canSeekBackward()) {
                    Log.d("PlayerController", "rewind enabled");
                    rewButton.setEnabled(true);
                }
                if (ffwdButton != null && videoView.canSeekForward()) {
                    Log.d("PlayerController", "forward enabled");
                    ffwdButton.setEnabled(true);
                }
            }
        } catch (IncompatibleClassChangeError ignored) {
        }
    }

    /**
     * Cancels the pending progress refresh and clears the visible flag before the base class hides
     * the controller.
     */
    @Override
    public void hide() {

        Log.d("PlayerController", "in hide");
        try {
            handler.removeMessages(2);
        } catch (IllegalArgumentException ex) {
            Log.w("PlayerController", "already removed");
        }
        controlsVisible = false;
        PlayerActivity.orientationButton.setVisibility(View.GONE);
        PlayerActivity.musicOnlyButton.setVisibility(View.GONE);

        super.hide();
    }

    /**
     * Collapses the ad to zero height instead of changing its visibility. The ad's layout params
     * must be RelativeLayout.LayoutParams or the cast throws; showAd undoes this.
     */
    public static void hideAd(){
        PlayerActivity.adView.pause();
        System.out.println("hiding ad");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)PlayerActivity.adView.getLayoutParams();
        params.height = 0;
        PlayerActivity.adView.requestLayout();
    }

    /**
     * A button missing from the layout stays null. Every later use checks for null, except the
     * forward check in disableUnsupportedButtons.
     */
    private void bindViews(View v) {


        Log.d("PlayerController", "in initComponentListeners");

        prevButton = v.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(prevListener);
        }

        rewButton = v.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(rewindListener);
        }

        pauseButton = v.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pausePlayListener);
        }

        ffwdButton = v.findViewById(R.id.ffwd);
        if (ffwdButton != null) {
            ffwdButton.setOnClickListener(forwardListener);
        }

        nextButton = v.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(nextListener);
        }

        currentTimeView = v.findViewById(R.id.time_current);


        seekBar = v.findViewById(R.id.mediacontroller_progress);
        endTimeView = v.findViewById(R.id.time);
        if (seekBar != null) {
            if (seekBar instanceof SeekBar) {
                seekBar.setOnSeekBarChangeListener(seekListener);
            }
            // Progress is measured in thousandths of the duration. updateProgress and
            // onProgressChanged convert using the same 1000 factor.
            seekBar.setMax(1000);
        }

        timeBuilder = new StringBuilder();
        Formatter formatter = new Formatter(timeBuilder, Locale.getDefault());
    }

    private String formatTime(int time) {
        return PlayerActivity.formatTime(time);
    }

    public TextView getCurrentTime() {
        return currentTimeView;


    }

    public TextView getEndTime() {
        return endTimeView;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * offset is a step in the queue: -1 previous, 1 next. An unknown current URI gives index -1, so
     * next jumps to the first item; an out-of-range target does nothing.
     */
    public void skipTrack(int offset) {
        // indexOf compares strings, so currentVideoUri must match a queue entry exactly. Example:
        // with a queue of 3, the last item has index 2, so next asks for index 3 and nothing
        // happens; previous from an unknown URI asks for -2, which also does nothing.
        int index = PlayerActivity.videoQueue.indexOf(PlayerActivity.currentVideoUri);
        Uri uri;
        try {
            uri = Uri.parse(PlayerActivity.videoQueue.get(index + offset));
        } catch (IndexOutOfBoundsException e) {
            uri = null;
        }
        if (uri != null) {
            // The new URI is stored before loading so the next skip is measured from it. The video
            // is reloaded from position 0 and started.
            PlayerActivity.currentVideoUri = uri.toString();
            videoView.pause();
            videoView.setVideoURI(uri);
            videoView.requestFocus();
            videoView.seekTo(0);
            videoView.start();
        }
    }


    /**
     * Returns the position in milliseconds, or 0 when there is no video view or a drag is in
     * progress. The handler turns that 0 into a 1000 ms delay.
     */
    public int updateProgress() {
        if (videoView == null || seeking) {
            return 0;
        }
        int position = videoView.getCurrentPosition();
        int duration = videoView.getDuration();
        if (seekBar != null) {
            // A duration of 0 or less (not yet known) leaves the bar where it is and avoids
            // dividing by zero. Example: 45,000 of 180,000 ms gives 1000*45000/180000 = 250. In
            // int arithmetic, 1000*position would overflow past about 2,147,483 ms.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            // The buffer percentage (0 to 100) is scaled to the bar's 0 to 1000 range, so 37%
            // gives 370.
            seekBar.setSecondaryProgress(percent * 10);
        }

        if (endTimeView != null)
            endTimeView.setText(formatTime(duration));
        if (currentTimeView != null)
            currentTimeView.setText(formatTime(position));

        return position;
    }

    /**
     * Does nothing until setAnchorView has created the controller view.
     */
    public void updatePlayPauseIcon() {
        if (controllerView == null || pauseButton == null || videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            pauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
        } else {
            pauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
    }


    /**
     * Any touch or trackball event is consumed and restarts the 3000 ms hide timer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(3000);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(3000);
        return true;
    }

    /**
     * Each call inflates and binds a new controller view, replacing any earlier one. The anchor
     * must contain a view with id videoView, or videoView stays null and most controls do nothing.
     */
    @Override
    public void setAnchorView(View view) {
        Log.d("PlayerController", "in setAnchorView");
        super.setAnchorView(view);
        videoView = view.findViewById(R.id.videoView);
        controllerView = getControllerView();
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            controllerView.setFitsSystemWindows(true);
        }
        removeAllViews();
        addView(controllerView, frameParams);
        setFitsSystemWindows(true);
        Log.i("PlayerController", "Fit system window true");

    }

    public static void showAd(){
        System.out.println("showing ads");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)PlayerActivity.adView.getLayoutParams();
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        PlayerActivity.adView.requestLayout();
        PlayerActivity.adView.setVisibility(View.VISIBLE);
        PlayerActivity.adView.resume();
    }

    /**
     * Refreshes the icon only once the controller view exists.
     */
    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
        Log.d("PlayerController", "in setMediaPlayer");
        updatePlayPauseIcon();

    }

    /**
     * Ends by restarting the 3000 ms hide timer after the base class has shown the controller.
     */
    @Override
    public void show() {
        Log.d("PlayerController", "in show");
        super.show();
        show(3000);

    }

    /**
     * The setup block (progress, focus, button states) runs only on a transition from hidden while
     * a video view exists. The icon, the PlayerActivity buttons and the progress loop are
     * refreshed on every call.
     */
    @Override
    public void show(int timeout) {
        Log.d("PlayerController", "in showTimeout");
        if (!controlsVisible && videoView != null) {
            updateProgress();
            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            disableUnsupportedButtons();
            controlsVisible = true;
        }

        updatePlayPauseIcon();
        PlayerActivity.orientationButton.setVisibility(View.VISIBLE);
        PlayerActivity.musicOnlyButton.setVisibility(View.VISIBLE);
        // update the progress bar even if the controls were already showing
        handler.sendEmptyMessage(2);
        Message msg = handler.obtainMessage(1);
        // A timeout of 0 schedules no hide, and a hide that is already queued stays queued.
        // Otherwise the older hide message is removed, so each call pushes hiding back to the
        // latest timeout.
        if (timeout != 0) {
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
        super.show(timeout);

    }


    private View.OnClickListener prevListener = new View.OnClickListener() {
        public void onClick(View v) {
            skipTrack(-1);
        }
    };

    /**
     * Moves back 15 seconds. The result is passed to seekTo even if it is negative, for example
     * 4,000 gives -11,000.
     */
    private View.OnClickListener rewindListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("PlayerController", "in rewindListener");
            if (videoView == null) {
                return;
            }

            int pos = videoView.getCurrentPosition();
            pos -= 15000; // milliseconds
            videoView.seekTo(pos);
            updateProgress();

            show(3000);
        }
    };


    /**
     * Toggles playback, then updates the icon to the new state and restarts the hide timer.
     */
    private View.OnClickListener pausePlayListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("PlayerController", "in pauseListener");
            if (videoView == null) {
                return;
            }


            if (videoView.isPlaying()) {
                Log.d("PlayerController", "Playing");


                videoView.pause();

            } else {
                Log.d("PlayerController", "Paused- Start Playing");
                videoView.start();


            }
            updatePlayPauseIcon();
            show(3000);
        }
    };


    /**
     * Moves forward 15 seconds. The result is passed to seekTo even if it is past the duration.
     */
    private View.OnClickListener forwardListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("PlayerController", "in forwardListener");
            if (videoView == null) {
                return;
            }

            int pos = videoView.getCurrentPosition();
            pos += 15000; // milliseconds
            videoView.seekTo(pos);
            updateProgress();

            show(3000);
        }
    };
    private View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            skipTrack(1);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        // Maps the bar's 0 to 1000 scale back to milliseconds. Example: with a duration of
        // 200,000, progress 250 gives 50,000. long arithmetic keeps duration*progress from
        // overflowing.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            Log.d("PlayerController", "in progressChanged");
            if (videoView == null) {
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            long duration = videoView.getDuration();
            long newPosition = (duration * progress) / 1000L;
            videoView.seekTo((int) newPosition);
            if (currentTimeView != null)
                currentTimeView.setText(formatTime((int) newPosition));
        }

        // A one-hour timeout (3,600,000 ms) keeps the controls up while dragging. The seeking flag
        // and the removed refresh message stop progress updates from moving the thumb under the
        // user's finger.
        public void onStartTrackingTouch(SeekBar bar) {
            Log.d("PlayerController", "Start tracking");
            show(3600000);

            seeking = true;
            handler.removeMessages(2);
        }

        // Clears the flag first so updateProgress works again, then restores the 3000 ms timer and
        // restarts the progress loop.
        public void onStopTrackingTouch(SeekBar bar) {
            Log.d("PlayerController", "in stopTracking");
            seeking = false;
            updateProgress();
            updatePlayPauseIcon();
            show(3000);


            handler.sendEmptyMessage(2);
        }
    };

    /** Message 1 hides the controls, message 2 refreshes the progress every second while playing. */
    private static class MessageHandler extends Handler {
        /**
         * The weak reference lets queued delayed messages run without keeping the controller alive
         * once it is no longer referenced elsewhere.
         */
        private final WeakReference<PlayerController> controllerRef;

        MessageHandler(PlayerController controller) {
            controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerController controller = controllerRef.get();
            // Messages are dropped once the controller is gone or has no video view.
            if (controller == null || controller.videoView == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case 1:
                    controller.hide();
                    break;
                case 2:
                    pos = controller.updateProgress();
                    if (!controller.seeking && controller.controlsVisible && controller.videoView.isPlaying()) {
                        msg = obtainMessage(2);
                        // The delay lines up the next refresh with the next whole second, so
                        // position 3,250 gives a 750 ms wait. The loop stops when the user seeks,
                        // the controls hide or playback pauses; show(int) starts it again.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    }

}
