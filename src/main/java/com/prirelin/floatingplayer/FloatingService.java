/*
 * Runs a floating video player as a foreground service. A start intent with no category carries a
 * media URI and extras: it builds a playlist of videos from the same folder, then plays either in
 * a VideoView inside an overlay window or as audio only through a MediaPlayer with a small
 * draggable control overlay. Notification buttons send intents back with the
 * "notificationButtonIntent" category to switch between video, music-only and the full-screen
 * PlayerActivity, passing along seek position, title and flag. Static fields (window manager,
 * video view, media player, playlist, URI, title, seek position) are shared with other classes; a
 * non-null mediaPlayer marks music-only playback. onCreate must run before any start command
 * because it creates the window, gesture detectors and playlist that onStartCommand uses.
 */
package com.prirelin.floatingplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.NotificationCompat;
import androidx.core.view.GestureDetectorCompat;

import com.danikula.videocache.FileCache;
import com.danikula.videocache.HttpProxyCache;
import com.danikula.videocache.HttpUrlSource;
import com.danikula.videocache.ProxyCacheException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Static members are reachable from other classes and keep their values across service instances
 * in the same process. Instance fields are rebuilt in each onCreate.
 */
public class FloatingService extends Service {
    private GestureDetectorCompat videoGestureDetector, musicGestureDetector;
    /**
     * Set in onCreate and cleared in onDestroy, so getWindowManager returns null once the service
     * is gone.
     */
    private static WindowManager windowManager;
    /**
     * Layout params for the video window and the music-control window. The drag handlers change
     * their x and y in place and then push them with updateViewLayout.
     */
    private WindowManager.LayoutParams floatingParams, musicParams;

    private ProgressBar loadingBar;
    /**
     * Set to null once the video window has been removed in music-only teardown, so that onDestroy
     * does not try to remove it a second time.
     */
    public static RelativeLayout playerLayout;
    public static FrameLayout musicControls;
    private ScaleGestureDetector scaleDetector;
    private RelativeLayout tutorialNextLayout;
    private Context context;
    private static VideoView videoView;
    public static Uri videoUri;
    /**
     * currentUriString is the key that autoplay looks up with playlist.indexOf. It must have the
     * same format as the playlist entries: a raw file path in the folder branch, a content URI
     * string otherwise.
     */
    public static String title = "", currentUriString;
    /**
     * musicOnlyMode is true from the start of audio-only playback until it is released or switched
     * back to video. showTutorials and onDestroy branch on it.
     */
    public static boolean musicOnlyMode, isYoutubeVideo;
    private boolean doubleTapped;
    private SharedPreferences preferences;
    private AudioManager audioManager;
    /**
     * Pinch-resize bounds in pixels. The minimum comes from the shorter screen side; the maximum
     * is the current display size, refreshed on orientation change.
     */
    private int minWidth, minHeight, maxWidth, maxHeight;
    /**
     * Entries are file paths when loaded by loadFolderFiles and content URI strings when loaded by
     * loadMediaStoreFiles. The list is cleared for each playback request.
     */
    public static ArrayList<String> playlist;
    /**
     * Non-null only while audio-only playback is active. Completion handling, full-screen
     * switching and finishPlayback use this to pick the audio path over the video path.
     */
    public static MediaPlayer mediaPlayer;
    private Intent edgeIntent;
    private BroadcastReceiver screenReceiver;
    /**
     * Proxy that streams and caches a remote video on disk. It is shut down in onDestroy when the
     * cache is cleared.
     */
    HttpProxyCache youtubeCache;
    /**
     * Playback position in milliseconds, carried between video, music-only and full-screen modes.
     * Prepared listeners seek to it.
     */
    private static int seekPosition;
    /**
     * Kind of the last audio-focus loss. Both focus listeners skip auto-resume on gain when the
     * loss was a "can duck" one.
     */
    private int focusState;
    /**
     * Set when handing playback to the full-screen activity, so that onDestroy keeps the disk
     * cache that activity will read.
     */
    private static boolean preventClearingCache;
    private RelativeLayout tutorialFinishLayout = null;
    /**
     * playbackStartTime is stamped by playVideo. The focus-loss handlers compare it with the loss
     * time to tell a loss right after start from a later one.
     */
    private long lastTapTime = 0, playbackStartTime = 0;

    /**
     * A started service only; binding is not supported, so bind requests get no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // Static, so a new service instance starts with an empty playlist and drops whatever a
        // previous instance left.
        playlist = new ArrayList<>();
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        //Start edge service
        edgeIntent = new Intent(context, EdgeService.class);
        // The edge service runs alongside the player and is stopped in onDestroy with this same
        // intent.
        startService(edgeIntent);

        //Initialse scale detector
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        // Static fields survive between service instances, so the flag must be reset here or a
        // previous full-screen handoff would keep the cache from being cleared.
        preventClearingCache = false;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        scaleForDensity(390, displayMetrics);
        scaleForDensity(220, displayMetrics);
        // Shorter side of the display, so preset sizes are the same in portrait and landscape.
        // Example: a 1080x2340 display gives 1080.
        int screenWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        Log.d("FloatingService", "Screen width: " + screenWidth);

        //Initialise window size
        int winHeight, winWidth;
        // Preset "0" to "3" take a fraction of screenWidth, and "4" takes the last width stored by
        // savePlayerWidth. With screenWidth 1080, preset "2" gives (int)(756.0) = 756 wide. A
        // missing or unknown value falls to the default and matches "0": (int)(585.036) = 585.
        String windowType = preferences.getString("preference_player_size", "");
        switch (windowType) {
            case "0":
                winWidth = (int) (0.5417 * screenWidth);
                break;
            case "1":
                winWidth = (int) (0.62 * screenWidth);
                break;
            case "2":
                winWidth = (int) (0.70 * screenWidth);
                break;
            case "3":
                winWidth = (int) (0.82 * screenWidth);
                break;
            case "4":
                winWidth = preferences.getInt("preference_player_size_width", (int) (0.5417 * screenWidth));
                break;
            default:
                winWidth = (int) (0.5417 * screenWidth);
        }
        // Integer 16:9 height. Example: 756 * 9 / 16 = 6804 / 16 = 425.
        winHeight = winWidth * 9 / 16;
        // Pinch minimum equals the smallest preset. Example: 585 wide and 585 * 9 / 16 = 329 high
        // on a 1080 screen.
        minWidth = (int) (0.5417 * screenWidth);
        minHeight = minWidth * 9 / 16;


        //Get current maximum screen dimension
        maxWidth = displayMetrics.widthPixels;
        maxHeight = displayMetrics.heightPixels;

        //Initialise floating window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        // From Android O on, overlays must use TYPE_APPLICATION_OVERLAY; older releases get
        // TYPE_PHONE.
        int WINDOW_TYPE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable, so keys and the soft keyboard keep going to the app underneath while the
        // overlay still gets its own touches.
        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        //noinspection all
        floatingParams = new WindowManager.LayoutParams(winWidth, winHeight, WINDOW_TYPE, windowFlags, PixelFormat.TRANSLUCENT);

        // With RIGHT gravity, x is the distance from the right edge. This is why the drag handler
        // subtracts horizontal finger movement.
        floatingParams.gravity = Gravity.TOP | Gravity.RIGHT;
        floatingParams.x = 0;
        // Initial vertical offset scaled by density bucket. Example: on an XXHIGH screen, 100
        // gives 100 / 2 * 3 = 150 px.
        floatingParams.y = scaleForDensity(100, displayMetrics);
        floatingParams.screenBrightness = 100;

        //Initialise view and button click events
        playerLayout = new RelativeLayout(context);
        playerLayout.setBackgroundColor(Color.BLACK);
        playerLayout.setPadding(0, 0, 0, 0);
        videoView = new VideoView(context);
        // A pinch takes precedence. Each event goes to the scale detector first, and reaches the
        // tap/drag detector only when the scale detector reports it handled and no pinch is in
        // progress, so a resize neither drags the window nor toggles playback.
        playerLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (scaleDetector.onTouchEvent(motionEvent)) {
                    boolean isScaling = scaleDetector.isInProgress();
                    if (!isScaling) {
                        videoGestureDetector.onTouchEvent(motionEvent);
                    }
                    return isScaling;
                }
                return false;
            }
        });

        //Gesture detectors
        videoGestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            // Anchors captured on each down event. Every scroll positions the window relative to
            // where the finger and window were at that down, not incrementally.
            private float startX, startY, startRawX, startRawY;
            private long downTime;
            private int startWindowX, startWindowY;

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                downTime = System.currentTimeMillis();
                startWindowX = floatingParams.x;
                startWindowY = floatingParams.y;
                startRawX = motionEvent.getRawX();
                startRawY = motionEvent.getRawY();
                startX = motionEvent.getX();
                startY = motionEvent.getY();
                // A down within 150 ms of lastTapTime is marked as a double tap in doubleTapped.
                // Full-screen switching itself is driven by onDoubleTap below.
                if (downTime - lastTapTime < 150) {
                    System.out.println("Double clicked " + (downTime - lastTapTime));
                    System.out.println(downTime - lastTapTime < 500);
                    doubleTapped = true;
                } else
                    doubleTapped = false;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                System.out.println("Clicked " + videoView.isPlaying());
                // Tap toggles playback. Resuming first asks for audio focus and starts only when
                // it is granted, so a tap during another app's playback does nothing.
                if (videoView.isPlaying()) videoView.pause();
                else {
                    boolean hasAudioFocus = (audioManager.requestAudioFocus(videoFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
                    if (hasAudioFocus)
                        videoView.start();
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // The finger's travel in view coordinates is converted to dp; the window moves
                // only past 15 dp, so small jitter during a tap does not drag. Example: a finger
                // moving 200 px left in raw coordinates from x 0 gives x = 0 - (-200) = 200, i.e.
                // 200 px from the right edge.
                float distance = distance(startX, startY, motionEvent1.getX(), motionEvent1.getY());
                if (distance > 15) {
                    floatingParams.x = startWindowX - (int) (motionEvent1.getRawX() - startRawX);
                    floatingParams.y = startWindowY + (int) (motionEvent1.getRawY() - startRawY);
                    windowManager.updateViewLayout(playerLayout, floatingParams);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                System.out.println("Long pressed ");
                // Long press closes the player, except during a pinch, where a held finger would
                // otherwise end playback mid-resize.
                boolean isScaling = scaleDetector.isInProgress();
                if (!isScaling)
                    finishPlayback();
                else
                    Log.d("FloatingService", "Scaling in progress");
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });

        videoGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                return false;
            }

            // Double tap hands the current position to the full-screen activity and stops this
            // service.
            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                System.out.println("Double clicked!");
                switchFullScreen();
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {

                return false;
            }
        });

        // The next item is queued only with the autoplay preference. indexOf returns -1 when the
        // current item is not in the playlist, so the first entry is played. At the last entry,
        // get throws and is ignored, newUri stays null and nothing new is queued.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (preferences.getBoolean("preference_floating_autoplay_next", false)) {
                    Uri newUri = null;
                    int index = playlist.indexOf(currentUriString);
                    try {
                        newUri = Uri.parse(playlist.get(index + 1));
                    } catch (IndexOutOfBoundsException ignored) {
                    }

                    if (newUri != null) {
                        currentUriString = newUri.toString();
                        // A non-null mediaPlayer means audio-only mode, so the next item is loaded
                        // into it. The prepared listener set in startMusicOnly seeks to
                        // seekPosition, which is why it is zeroed first; otherwise the next track
                        // would start at the old offset.
                        if (mediaPlayer != null) {
                            FloatingService.mediaPlayer.stop();
                            try {
                                setSeekPosition(0);
                                FloatingService.mediaPlayer.reset();
                                FloatingService.mediaPlayer.setDataSource(context, newUri);
                                FloatingService.mediaPlayer.prepareAsync();
                                // The next track will start on its own once prepared, so the
                                // control shows the pause icon.
                                ImageButton actionButton = FloatingService.musicControls.findViewById(R.id.action_button);
                                actionButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Video path: swap the source, rewind and start. VideoView defers the
                            // actual start until the new source is prepared.
                            videoView.pause();
                            videoView.setVideoURI(newUri);
                            videoView.requestFocus();
                            videoView.seekTo(0);
                            videoView.start();
                        }
                        videoUri = newUri;
                        // Title is the last path segment up to its last dot. Example: segment
                        // "clip.mp4" gives last = 4 and title "clip"; a segment with no dot is
                        // used whole.
                        int start = 0;
                        int last = videoUri.getLastPathSegment().lastIndexOf(".");
                        if (last == -1)
                            last = videoUri.getLastPathSegment().length();
                        Log.d("FloatingService", "Uri " + videoUri);
                        Log.d("FloatingService", "Start " + start + "\tLast " + last);
                        title = videoUri.getLastPathSegment().substring(start, last).replace("%20", " ");
                        Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
                    }
                }
                // Checked whether or not autoplay queued a next item above.
                boolean shouldExit = preferences.getBoolean("preference_close_after_completion", false);

                if (shouldExit) finishPlayback();
            }
        });

        // Returning true tells the VideoView the error is handled, so it shows no default dialog
        // and does not fire the completion listener. Some cases below recover silently; the others
        // end in a dialog whose button closes the player.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                String whatError, extraError, message;

                //Error type
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    whatError = "Unknown error";
                } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    whatError = "Server died";
                } else {
                    whatError = "Unidentified Error Type " + what;
                }
                Log.d("FloatingService", whatError);

                //Error extra
                if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                    extraError = "IO Error";
                    Log.d("FloatingService", "IO Error");
                    // For streamed videos flagged YoutubeVideo, an IO error is handled by pausing
                    // and starting again through the proxy, with no dialog.
                    if (isYoutubeVideo) {
                        videoView.pause();
                        videoView.start();
                        Log.d("FloatingService", "Youtube IO Error");
                        return true;
                    }
                } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
                    extraError = "Malformed Video";
                    Log.d("FloatingService", "Malformed Video");
                } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                    extraError = "Unsupported Video";
                    Log.d("FloatingService", "Unsupported Video");
                } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                    extraError = "Timed out";
                    Log.d("FloatingService", "Timed out");
                } else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                    // Restarts the same source from the beginning instead of reporting the error.
                    Log.d("FloatingService", "Not valid for progressive playback");
                    videoView.seekTo(0);
                    seekPosition = 0;
                    playVideo(videoUri);
                    return true;
                } else if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
                    extraError = "Low-level System";
                    Log.d("FloatingService", "Low-level System");
                } else {
                    if (extra == -2147479552 || extra == -2147479551) {
                        Log.d("FloatingService", "Error in path");
                        if (!videoUri.toString().contains("file://"))
                            videoUri = Uri.parse("file://" + videoUri.toString());
                        playVideo(videoUri);
                        return true;
                    } else if (extra == -62) {
                        Log.d("FloatingService", "");
                        return true;
                    } else {
                        extraError = "Unidentified error extra " + extra;
                        Log.d("FloatingService", extraError);
                    }
                }

                //Text to show
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPlayback();
                    }
                };

                // Every branch that reaches here has set both labels, so the dialog always names a
                // type and an error.
                message = "Sorry, can't play this video." + "\n\nType: " + whatError + "\nError: " + extraError;
                DialogUtils.showAlertDialog(context, message, positiveButtonListener);
                return true;
            }
        });

        // Video fills the player window and is centered, so the window size set by pinching is the
        // video size.
        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(videoViewParams);

        playerLayout.addView(videoView);

        // May add full-screen tutorial overlays when the player has never been floated before;
        // they are created and added before the player window.
        showTutorials();
        windowManager.addView(playerLayout, floatingParams);

        // Notification buttons send service intents back to this service. The category is what
        // onStartCommand uses to tell them from playback requests. All share request code 1337
        // with flags 0 but differ by action, so each is a separate PendingIntent.
        Intent fullScreenIntent = new Intent(getApplicationContext(), FloatingService.class);
        fullScreenIntent.setAction("fullScreenIntent");
        fullScreenIntent.addCategory("notificationButtonIntent");
        PendingIntent fullScreenPending = PendingIntent.getService(context, 1337, fullScreenIntent, 0);

        Intent musicOnlyIntent = new Intent(getApplicationContext(), FloatingService.class);
        musicOnlyIntent.setAction("musicOnlyIntent");
        musicOnlyIntent.addCategory("notificationButtonIntent");
        PendingIntent musicOnlyPending = PendingIntent.getService(context, 1337, musicOnlyIntent, 0);

        NotificationCompat.Builder builder;
        // On O and later a notification needs an existing channel, so the channel is created
        // before the builder posts to it.
        createNotificationChannel();

        builder = new NotificationCompat.Builder(this, "floating_service");
        builder.setAutoCancel(false);
        builder.setTicker("Playing video");
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Playing video");
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.addAction(R.drawable.ic_stat_notification, "Full Screen", fullScreenPending);
        builder.addAction(R.drawable.ic_music_note_white_18dp, "Music only", musicOnlyPending);
        builder.setOngoing(true);


        // Foreground id 1337 is reused by every later startForeground call, which replaces this
        // notification's text and buttons instead of adding another.
        startForeground(1337, builder.build());

        // Listens for unlock and screen-off broadcasts for the lifetime of the service; onDestroy
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new LockscreenReceiver();
        registerReceiver(screenReceiver, filter);
    }


    /**
     * Two kinds of intent arrive here. With no category, it is a playback request carrying data
     * and extras. With the "notificationButtonIntent" category, it is a notification button whose
     * action picks the mode switch. A null intent skips both.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        System.out.println("Intent Received");
        if (intent != null) {
            if (intent.getCategories() == null) {
                // A playback request must carry data; the URI string becomes the key for finding
                // the current item in the playlist.
                videoUri = intent.getData();
                currentUriString = videoUri.toString();
                try {
                    // Each request starts a new playlist. Below Android Q with a volume name, it
                    // is built from file paths in the same folder. Otherwise, when the intent
                    // names a folder, it comes from MediaStore by relative path and volume.
                    playlist.clear();
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && intent.getStringExtra("volume_name") != null) {
                        if (videoUri.getScheme() == null || videoUri.getScheme().equals("")) {
                            if (!videoUri.toString().contains("file://")) {
                                videoUri = Uri.parse("file://" + videoUri.toString());
                            }
                        }
                        if (currentUriString.contains("file://")) {
                            currentUriString = currentUriString.substring(7);
                            Log.d("FloatingService", "Current URI: " + currentUriString);
                        }
                        String fullUri = videoUri.toString();
                        String dirUri = fullUri.substring(0, fullUri.lastIndexOf("/") + 1);
                        loadFolderFiles(dirUri);
                    } else if (intent.getStringExtra("volume_name") != null) {
                        loadMediaStoreFiles(intent.getStringExtra("relative_path"), intent.getStringExtra("volume_name"));
                    }
                } catch (Exception exception) {
                    // A playlist that fails to load leaves the rest of the request to go on.
                    Log.e("FloatingService", "Playlist not loaded", exception);
                }
                try {
                    // Start offset in milliseconds, 0 when the extra is absent. The prepared
                    // listeners and playVideo seek to it.
                    seekPosition = intent.getIntExtra("seek_position", 0);
                    Log.i("FloatingService", "Seek " + seekPosition);

                    //Get title
                    if (intent.getExtras().containsKey("title")) {
                        title = intent.getStringExtra("title");
                        Log.d("FloatingService", "title: " + title);
                    } else title = "Video";

                    //YouTube video
                    isYoutubeVideo = intent.getBooleanExtra("YoutubeVideo", false);
                    Log.i("FloatingService", "isYoutubeVideo " + isYoutubeVideo);
                    Log.i("FloatingService", "yt " + intent.getExtras().containsKey("YoutubeVideo"));

                    // Flagged videos are routed through an HttpProxyCache that stores the stream
                    // under the external cache folder. videoUri is replaced with the proxy's local
                    // URL so playback reads through it. If the proxy cannot be created, the
                    // original URL is kept.
                    if (isYoutubeVideo) {
                        try {
                            FileCache diskCache = new FileCache(new File(getExternalCacheDir(), "TempVIdeo"));
                            final HttpUrlSource urlSource = new HttpUrlSource(videoUri.toString());
                            youtubeCache = new HttpProxyCache(urlSource, diskCache);
                            videoUri = Uri.parse(youtubeCache.getUrl());
                        } catch (ProxyCacheException e) {
                            Log.e("FloatingService", "Error playing video", e);
                        }
                    }
                } catch (Exception exception) {
                    System.err.println("xxxxxxxxxException:xxxxxxxx " + exception.getMessage());
                }
                // The MusicOnly extra starts directly in audio-only mode without the video window;
                // otherwise the video plays in the overlay.
                if (intent.getBooleanExtra("MusicOnly", false)) {
                    startMusicOnly();
                } else {
                    playVideo(videoUri);
                }

            } else if (intent.getCategories().iterator().next().equals("notificationButtonIntent")) {
                // Collapses the notification shade so the overlay or the full-screen activity is
                // visible after a button press.
                Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(it);
                switch (intent.getAction()) {
                    case "musicOnlyIntent":
                        Log.d("FloatingService", "Go music only");
                        // Audio-only is refused for flagged videos; a toast explains and the video
                        // keeps playing.
                        if (isYoutubeVideo) {
                            Toast.makeText(context, R.string.music_only_restricted_by_youtube, Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            // Takes the video position so the audio resumes where the picture
                            // stopped. Then the video window is removed and a MediaPlayer is set
                            // up the same way startMusicOnly does it.
                            seekPosition = videoView.getCurrentPosition();
                            if (playerLayout != null)
                                windowManager.removeView(playerLayout);
                            mediaPlayer = new MediaPlayer();
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    FloatingService.mediaPlayer.seekTo(seekPosition);
                                    FloatingService.mediaPlayer.start();
                                }
                            });
                            try {
                                mediaPlayer.setDataSource(getApplicationContext(), videoUri);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The source could not be opened, so the service ends here and
                                // skips the focus, controls and notification steps.
                                endUnopenedMusic();
                                break;
                            }
                            musicOnlyMode = true;
                            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                            int result = audioManager.requestAudioFocus(musicFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                Log.d("FloatingService", "Request granted");
                                Log.d("FloatingService", "Seek position: " + seekPosition);
                                Log.d("FloatingService", "Time: " + System.currentTimeMillis());

                                // Prepares only when focus is granted. Without focus the controls
                                // still appear, but nothing plays until the button starts the
                                // player.
                                if (!mediaPlayer.isPlaying()) mediaPlayer.prepareAsync();
                            } else if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                Log.d("FloatingService", "Request not granted");
                            }

                            showMusicControls();
                            Intent fullScreenIntent = new Intent(getApplicationContext(), FloatingService.class);
                            fullScreenIntent.setAction("fullScreenIntent");
                            fullScreenIntent.addCategory("notificationButtonIntent");
                            PendingIntent fullScreenPending = PendingIntent.getService(context, 1337, fullScreenIntent, 0);

                            Intent showVideoIntent = new Intent(getApplicationContext(), FloatingService.class);
                            showVideoIntent.setAction("showVideo");
                            showVideoIntent.addCategory("notificationButtonIntent");
                            PendingIntent showVideoPending = PendingIntent.getService(context, 1337, showVideoIntent, 0);

                            Intent stopService = new Intent(context, FloatingService.class);
                            stopService.setAction("stopService");
                            stopService.addCategory("notificationButtonIntent");
                            PendingIntent stopServicePending = PendingIntent.getService(context, 1337, stopService, 0);

                            // The notification is replaced with the music-only set: Full Screen
                            // and Show video buttons, and tapping its body stops the service.
                            createNotificationChannel();

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "floating_service");
                            builder.setAutoCancel(false);
                            builder.setTicker("Playing audio");
                            builder.setContentTitle(getResources().getString(R.string.app_name));
                            builder.setContentText("Tap to close");
                            builder.setSmallIcon(R.drawable.ic_stat_notification);
                            builder.addAction(R.drawable.ic_stat_notification, "Full Screen", fullScreenPending);
                            builder.addAction(R.drawable.ic_launch_white_18dp, "Show video", showVideoPending);
                            builder.setContentIntent(stopServicePending);
                            builder.setOngoing(true);
                            startForeground(1337, builder.build());
                        }
                        break;
                    case "fullScreenIntent":
                        Log.d("FloatingService", "Switch full screen");
                        switchFullScreen();
                        break;
                    case "stopService":
                        // Only offered from the music-only notification, where mediaPlayer and
                        // audioManager are set, which releasePlayer relies on.
                        releasePlayer();
                        break;
                    case "showVideo":
                        Log.d("FloatingService", "Intent Show video");
                        // Returning to video: re-add the video window, take the audio position,
                        // tear down the MediaPlayer and its controls, then replay the video.
                        // playVideo seeks to that position.
                        windowManager.addView(playerLayout, floatingParams);
                        seekPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        audioManager.abandonAudioFocus(musicFocusListener);
                        windowManager.removeView(musicControls);
                        musicControls = null;
                        playVideo(videoUri);
                        // Cleared only after playVideo, so the notification rebuilt below is the
                        // video one with the Music only button again.
                        musicOnlyMode = false;
                        Intent fullScreenIntent = new Intent(getApplicationContext(), FloatingService.class);
                        fullScreenIntent.setAction("fullScreenIntent");
                        fullScreenIntent.addCategory("notificationButtonIntent");
                        PendingIntent fullScreenPending = PendingIntent.getService(context, 1337, fullScreenIntent, 0);

                        Intent musicOnlyIntent = new Intent(getApplicationContext(), FloatingService.class);
                        musicOnlyIntent.setAction("musicOnlyIntent");
                        musicOnlyIntent.addCategory("notificationButtonIntent");
                        PendingIntent musicOnlyPending = PendingIntent.getService(context, 1337, musicOnlyIntent, 0);
                        createNotificationChannel();

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "floating_service");
                        builder.setAutoCancel(false);
                        builder.setTicker("Playing video");
                        builder.setContentTitle(getResources().getString(R.string.app_name));
                        builder.setContentText("Playing video");
                        builder.setSmallIcon(R.drawable.ic_stat_notification);
                        builder.addAction(R.drawable.ic_stat_notification, "Full Screen", fullScreenPending);
                        builder.addAction(R.drawable.ic_music_note_white_18dp, "Music only", musicOnlyPending);
                        builder.setOngoing(true);

                        startForeground(1337, builder.build());
                }
            }


        }
        // The default start mode applies, so a restarted service may be handed a null intent,
        // which the check at the top ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creating a channel with an id that already exists does not add a second one, so this is
     * called before every notification build.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("floating_service", "Floating Service", importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        //Get screen size
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                maxWidth = displayMetrics.widthPixels;
                maxHeight = displayMetrics.heightPixels;
                break;

        }
        Log.d("FloatingService", "Max width: " + maxWidth + "\tMax height: " + maxHeight);
    }

    /**
     * Static accessors let other classes reach the overlay's window manager and video view while
     * the service runs.
     */
    public static WindowManager getWindowManager() {
        return windowManager;
    }

    public static VideoView getVideoView() {
        return videoView;
    }

    /**
     * Used by the autoplay path so the next track's prepared listener starts it at 0.
     */
    public static void setSeekPosition(int seekPosition) {
        FloatingService.seekPosition = seekPosition;
    }

    /**
     * Teardown order: store the window width, release audio if active, then remove each overlay
     * still attached; a null field means that window is already gone. The disk cache is cleared
     * only for flagged videos that were not handed to the full-screen activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Done first, while the video view is still attached, so its measured width is what preset
        // "4" restores next time.
        savePlayerWidth();
        if (musicOnlyMode) releasePlayer();
        if (playerLayout != null) windowManager.removeView(playerLayout);
        if (musicControls != null) windowManager.removeView(musicControls);
        if (tutorialNextLayout != null) windowManager.removeViewImmediate(tutorialNextLayout);
        if (tutorialFinishLayout != null) windowManager.removeViewImmediate(tutorialFinishLayout);
        windowManager = null;
        stopService(edgeIntent);
        stopForeground(true);
        unregisterReceiver(screenReceiver);
        Log.d("FloatingService", "isYtVid: " + isYoutubeVideo + "\t PreventClearingCache: " + preventClearingCache);
        if (isYoutubeVideo && !preventClearingCache) {
            Log.i("FloatingService", "Clear cache");
            // Shuts down the proxy before the cache files are cleared.
            if (youtubeCache != null) youtubeCache.shutdown();
            PlayerActivity.clearCache(getApplicationContext());
        }
        System.out.println("Destroyed");
    }

    /**
     * Stops whichever player is active, gives up music focus if audio was playing, and asks the
     * system to stop the service, which leads to onDestroy.
     */
    private void finishPlayback() {
        System.out.println("Finishing play.");
        if (videoView.isPlaying()) videoView.stopPlayback();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            audioManager.abandonAudioFocus(musicFocusListener);
        }
        stopSelf();
    }

    /**
     * Stores the video view's current width, which equals the window width since the view matches
     * its parent. onCreate reads it back for preset "4". commit writes synchronously before
     * teardown continues.
     */
    private void savePlayerWidth() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("preference_player_size_width", videoView.getWidth());
        editor.commit();
    }

    /**
     * Audio-only start for a MusicOnly request. It removes the video window, prepares a
     * MediaPlayer that seeks to seekPosition and starts once ready, then shows the control overlay
     * and swaps the notification. If the source cannot be set, endUnopenedMusic ends the service
     * instead.
     */
    private void startMusicOnly() {

        if (playerLayout != null) windowManager.removeView(playerLayout);
        // The MediaPlayer is stored in the static field so other code sees audio-only mode and can
        // control it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                FloatingService.mediaPlayer.seekTo(seekPosition);
                FloatingService.mediaPlayer.start();
            }
        });
        try {
            mediaPlayer.setDataSource(getApplicationContext(), videoUri);
        } catch (IOException e) {
            e.printStackTrace();
            endUnopenedMusic();
            return;
        }
        musicOnlyMode = true;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(musicFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("FloatingService", "Request granted");
            Log.d("FloatingService", "Seek position: " + seekPosition);
            Log.d("FloatingService", "Time: " + System.currentTimeMillis());

            // The player is never playing before it is prepared, so this always starts async
            // preparation when focus is granted; the prepared listener then seeks and starts.
            if (!mediaPlayer.isPlaying()) mediaPlayer.prepareAsync();
        } else if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.d("FloatingService", "Request not granted");
        }

        showMusicControls();
        Intent fullScreenIntent = new Intent(getApplicationContext(), FloatingService.class);
        fullScreenIntent.setAction("fullScreenIntent");
        fullScreenIntent.addCategory("notificationButtonIntent");
        PendingIntent fullScreenPending = PendingIntent.getService(context, 1337, fullScreenIntent, 0);

        Intent showVideoIntent = new Intent(getApplicationContext(), FloatingService.class);
        showVideoIntent.setAction("showVideo");
        showVideoIntent.addCategory("notificationButtonIntent");
        PendingIntent showVideoPending = PendingIntent.getService(context, 1337, showVideoIntent, 0);

        Intent stopService = new Intent(context, FloatingService.class);
        stopService.setAction("stopService");
        stopService.addCategory("notificationButtonIntent");
        PendingIntent stopServicePending = PendingIntent.getService(context, 1337, stopService, 0);

        NotificationCompat.Builder builder;
        createNotificationChannel();

        builder = new NotificationCompat.Builder(this, "floating_service");
        builder.setAutoCancel(false);
        builder.setTicker("Playing audio");
        builder.setContentTitle(getResources().getString(R.string.app_name));
        builder.setContentText("Tap to close");
        builder.setSmallIcon(R.drawable.ic_stat_notification);
        builder.addAction(R.drawable.ic_stat_notification, "Full Screen", fullScreenPending);
        builder.addAction(R.drawable.ic_launch_white_18dp, "Show video", showVideoPending);
        builder.setContentIntent(stopServicePending);
        builder.setOngoing(true);
        startForeground(1337, builder.build());
    }

    /**
     * Video focus handling. Gain resumes unless the last loss was a "can duck" one. A permanent
     * loss within 1000 ms after playbackStartTime asks for focus again instead of pausing.
     * Example: start 10,000 and loss 10,800 gives -800 ≥ -1000, so focus is requested again; a
     * loss at 11,500 gives -1500, so the video pauses. A transient loss always pauses.
     */
    AudioManager.OnAudioFocusChangeListener videoFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.d("FloatingService", "Focus changed");
            switch (i) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("FloatingService", "gain");
                    if (focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (!videoView.isPlaying()) {
                            videoView.start();
                        }
                    }
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    long lossTime = System.currentTimeMillis();
                    Log.d("FloatingService", "Loss");
                    Log.d("FloatingService", "Loss time: " + lossTime);
                    int policy = AudioManager.AUDIOFOCUS_GAIN;
                    if ((playbackStartTime - lossTime) >= -1000) {
                        Log.d("FloatingService", "Request again");
                        // Passing this listener re-registers the same handler, so the next gain
                        // goes through the gain branch above.
                        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, policy);
                    } else {
                        if (videoView.isPlaying()) {
                            Log.d("FloatingService", "Playing video");
                            videoView.pause();
                        }
                    }
                    focusState = AudioManager.AUDIOFOCUS_LOSS;
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("FloatingService", "Transient Loss");
                    videoView.pause();
                    focusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    return;
                // Ducking only records the state; the video keeps playing, and the recorded state
                // stops the next gain from forcing a start.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("FloatingService", "Duck Loss");
                    focusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    return;
            }
        }
    };


    /**
     * Same rules as the video listener, applied to the MediaPlayer. Any pause also flips the
     * control's icon to play so the button matches the player.
     */
    AudioManager.OnAudioFocusChangeListener musicFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.d("FloatingService", "Focus changed");
            switch (i) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("FloatingService", "gain");
                    if (focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                        }
                    }
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    long lossTime = System.currentTimeMillis();
                    Log.d("FloatingService", "Loss");
                    Log.d("FloatingService", "Loss time: " + lossTime);
                    int policy = AudioManager.AUDIOFOCUS_GAIN;
                    if ((playbackStartTime - lossTime) >= -1000) {
                        Log.d("FloatingService", "Request again");
                        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, policy);
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            Log.d("FloatingService", "Playing video");
                            mediaPlayer.pause();
                            ImageButton actionButton = musicControls.findViewById(R.id.action_button);
                            actionButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                        }
                    }
                    focusState = AudioManager.AUDIOFOCUS_LOSS;
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("FloatingService", "Transient Loss");
                    // Transient loss pauses and shows the play icon; a later gain restarts the
                    // player unless the loss was a duck.
                    mediaPlayer.pause();
                    ImageButton actionButton = musicControls.findViewById(R.id.action_button);
                    actionButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    focusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                    return;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("FloatingService", "Duck Loss");
                    focusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    return;
            }
        }
    };

    /**
     * Builds the audio-only control overlay: a single button that toggles pause and play and swaps
     * its icon. The same button also feeds a gesture detector for dragging and long-press close.
     * It must run after mediaPlayer exists, because it attaches the completion listener to it.
     */
    private void showMusicControls() {

        ImageButton actionButton;
        // Inflated without a parent, since it becomes its own window rather than part of a view
        // tree.
        musicControls = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.layout_music_only_controls, null);
        actionButton = musicControls.findViewById(R.id.action_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    actionButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                } else {
                    mediaPlayer.start();
                    actionButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
                }
            }
        });
        // Touches go to the drag/long-press detector too. That listener returns false, so the
        // click listener above still gets taps.
        actionButton.setOnTouchListener(musicTouchListener);
        // Below Android O this window uses TYPE_SYSTEM_ALERT, while the video window uses
        // TYPE_PHONE.
        int WINDOW_TYPE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

        int windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;


        //noinspection all
        musicParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WINDOW_TYPE, windowFlags, PixelFormat.TRANSLUCENT);

        musicParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // Starts 20 px from the right edge, because of RIGHT gravity, and at a density-scaled
        // offset from the top.
        musicParams.x = 20;
        musicParams.y = scaleForDensity(100, getResources().getDisplayMetrics());

        // Same drag math as the video window: anchors taken at down, movement past 15 dp moves the
        // window, x subtracts horizontal travel because of RIGHT gravity.
        musicGestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            private float startX, startY, startRawX, startRawY;
            private long downTime;
            private int startWindowX, startWindowY;

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                downTime = System.currentTimeMillis();
                startWindowX = musicParams.x;
                startWindowY = musicParams.y;
                startRawX = motionEvent.getRawX();
                startRawY = motionEvent.getRawY();
                startX = motionEvent.getX();
                startY = motionEvent.getY();
                if (downTime - lastTapTime < 150) {
                    System.out.println("Double clicked " + (downTime - lastTapTime));
                    System.out.println(downTime - lastTapTime < 500);
                    doubleTapped = true;
                } else
                    doubleTapped = false;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                float distance = distance(startX, startY, motionEvent1.getX(), motionEvent1.getY());
                if (distance > 15) {
                    musicParams.x = startWindowX - (int) (motionEvent1.getRawX() - startRawX);
                    musicParams.y = startWindowY + (int) (motionEvent1.getRawY() - startRawY);
                    // The controls may already be removed by a mode switch while a gesture is
                    // still in flight, so the window is moved only while it exists.
                    if (musicControls != null) {
                        Log.i("FloatingService", "Move");
                        windowManager.updateViewLayout(musicControls, musicParams);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // Long press on the control ends audio playback and stops the service.
                releasePlayer();
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });
        windowManager.addView(musicControls, musicParams);
        // When the audio ends, the button shows play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                actionButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            }
        });
        // In music mode this shows the gesture tutorial if it has not been finished before.
        showTutorials();
        Log.i("FloatingService", "iii");
    }

    /**
     * Audio-only teardown: stop and release the MediaPlayer and give up its focus, then finish the
     * service. Requires mediaPlayer and audioManager to be set. playerLayout is nulled because the
     * video window was already removed when music mode started, so onDestroy skips it.
     */
    private void releasePlayer() {
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        playerLayout = null;
        musicOnlyMode = false;
        audioManager.abandonAudioFocus(musicFocusListener);
        finishPlayback();
    }

    /**
     * Ends music-only playback whose source could not be opened: a player without one cannot be
     * prepared. The video window was already removed, so onDestroy must not remove it again.
     */
    private void endUnopenedMusic() {
        // The source failed before preparation, so the player is released without stop and the
        // video window reference is dropped before the service finishes.
        Toast.makeText(context, "Sorry, can't play this video.", Toast.LENGTH_SHORT).show();
        mediaPlayer.release();
        mediaPlayer = null;
        playerLayout = null;
        finishPlayback();
    }

    /**
     * Feeds the control's touches to the music gesture detector and reports them unconsumed, so
     * the button's click handling still runs.
     */
    private View.OnTouchListener musicTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            musicGestureDetector.onTouchEvent(motionEvent);
            return false;
        }
    };

    /**
     * Starts the URI in the video window: a spinner shows until the source is prepared, focus is
     * requested, and on grant it seeks to seekPosition and starts. A null URI shows a toast and
     * ends the service.
     */
    private void playVideo(Uri uri) {
        if (uri != null) {
            videoView.setVideoURI(uri);
            Log.d("FloatingService", "URI: " + uri.toString());

            // The spinner is tinted with the accent color and centered over the video.
            loadingBar = new ProgressBar(context);
            loadingBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
            loadingBar.setIndeterminate(true);
            RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            if (playerLayout.indexOfChild(loadingBar) == -1)
                playerLayout.addView(loadingBar, loadingParams);
            playerLayout.setBackgroundColor(Color.BLACK);
            videoView.setBackgroundColor(Color.BLACK);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    Log.d("FloatingService", "Video prepared");
                    // Once prepared, the spinner is removed and the black video background
                    // cleared, so the video frames show instead of the solid color.
                    if (playerLayout.indexOfChild(loadingBar) != -1) {
                        playerLayout.removeView(loadingBar);
                        videoView.setBackgroundColor(Color.TRANSPARENT);
                    }
                    videoView.start();
                }
            });

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Audio focus is routed to the video listener, which pauses and resumes the VideoView
            // on focus changes.
            int result = audioManager.requestAudioFocus(videoFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("FloatingService", "Request granted");
                Log.d("FloatingService", "Seek position: " + seekPosition);
                Log.d("FloatingService", "Time: " + System.currentTimeMillis());

                videoView.requestFocus();
                // VideoView keeps a seek or start requested before preparation and applies it once
                // prepared, so both can be called right after setting the URI.
                videoView.seekTo(seekPosition);
                if (!videoView.isPlaying()) videoView.start();
            } else if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("FloatingService", "Request not granted");
            }
            // Stamped whether or not focus was granted; the focus listeners measure a loss against
            // it.
            playbackStartTime = System.currentTimeMillis();
            System.out.println("Started at: " + playbackStartTime);


        } else {
            System.out.println("Empty uri. Finishing");
            Toast.makeText(context, "Empty uri", Toast.LENGTH_LONG).show();
            finishPlayback();
        }
    }

    /**
     * Hands playback to the full-screen activity. The position is taken from the MediaPlayer in
     * audio mode, tearing down the player and controls, or from the video view otherwise. The
     * activity gets the URI, position, title and flag, then this service stops.
     */
    private void switchFullScreen() {
        if (mediaPlayer != null) {
            seekPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playerLayout = null;
            musicOnlyMode = false;
            windowManager.removeView(musicControls);
            musicControls = null;
            audioManager.abandonAudioFocus(musicFocusListener);
        } else seekPosition = videoView.getCurrentPosition();
        Log.d("FloatingService", "title.." + title);
        Intent fullScreenIntent = new Intent(getApplicationContext(), PlayerActivity.class);
        fullScreenIntent.setData(videoUri);
        fullScreenIntent.putExtra("seek_position", seekPosition);
        fullScreenIntent.putExtra("title", title);
        fullScreenIntent.putExtra("YoutubeVideo", isYoutubeVideo);
        // NEW_TASK is needed to start an activity from a service context.
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(fullScreenIntent);
        finishPlayback();
        // stopSelf leads to onDestroy only after this method returns, so the flag set here still
        // stops onDestroy from clearing the cache the activity will stream from.
        if (isYoutubeVideo) preventClearingCache = true;
    }

    /**
     * Shows first-run help as full-screen overlays, gated by the "floated_before" and
     * "music_only_before" preferences. Video mode adds a tap page and a hidden gesture page: Next
     * reveals the second, Finish removes it and records the flag. Music mode shows one gesture
     * page and records its own flag on Finish.
     */
    private void showTutorials() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean playerTutorial = prefs.getBoolean("floated_before", false);
        boolean musicTutorial = prefs.getBoolean("music_only_before", false);
        Log.d("FloatingService", "Floated Before: " + playerTutorial);
        Log.d("FloatingService", "Music Only Before: " + musicTutorial + " " + musicOnlyMode);
        //Player tutorial
        if (!playerTutorial && !musicOnlyMode) {
            Log.i("FloatingService", "xxx");
            tutorialNextLayout = (RelativeLayout) createTapTutorial();
            tutorialFinishLayout = (RelativeLayout) createGestureTutorial();
            // The gesture page is added hidden, so both windows exist but only the tap page is
            // visible until Next is pressed.
            tutorialFinishLayout.setVisibility(View.GONE);
            windowManager.addView(tutorialNextLayout, tutorialNextLayout.getLayoutParams());
            windowManager.addView(tutorialFinishLayout, tutorialFinishLayout.getLayoutParams());
            Button nextButton = tutorialNextLayout.findViewById(R.id.floating_tutorial_next_btn);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fades to the gesture page via PlayerActivity.crossFade, then removes the tap
                    // page's window. The field is nulled so onDestroy and the music branch do not
                    // remove it again.
                    PlayerActivity.crossFade(tutorialNextLayout, tutorialFinishLayout, getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    windowManager.removeViewImmediate(tutorialNextLayout);
                    tutorialNextLayout = null;
                }
            });
            Button finishButton = tutorialFinishLayout.findViewById(R.id.floating_tutorial_finish_btn);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is saved only when Finish is pressed, so closing the player earlier
                    // shows the tutorial again next time.
                    tutorialFinishLayout.setAlpha(0f);
                    tutorialFinishLayout.setVisibility(View.GONE);
                    windowManager.removeViewImmediate(tutorialFinishLayout);
                    tutorialFinishLayout = null;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("floated_before", true);
                    editor.commit();
                }
            });

            // Touches on the tap page are reported unconsumed by this listener.
            tutorialNextLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
        //Music only control tutorial
        if (!musicTutorial && musicOnlyMode) {
            Log.i("FloatingService", "yyy");
            // The tap and gesture pages still on screen from video mode are removed when the
            // music tutorial appears.
            if (tutorialFinishLayout != null)
                windowManager.removeViewImmediate(tutorialFinishLayout);
            // A fresh gesture page replaces any left over from video mode, and its own Finish
            // listener records the music-only flag instead of the video one.
            tutorialFinishLayout = (RelativeLayout) createGestureTutorial();
            windowManager.addView(tutorialFinishLayout, tutorialFinishLayout.getLayoutParams());
            if (tutorialNextLayout != null) {
                windowManager.removeViewImmediate(tutorialNextLayout);
                tutorialNextLayout = null;
            }
            Button finishButton = tutorialFinishLayout.findViewById(R.id.floating_tutorial_finish_btn);
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tutorialFinishLayout.setAlpha(0f);
                    tutorialFinishLayout.setVisibility(View.GONE);
                    windowManager.removeViewImmediate(tutorialFinishLayout);
                    tutorialFinishLayout = null;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("music_only_before", true);
                    editor.commit();
                }
            });
        }


    }

    /**
     * Builds the first tutorial page: a full-screen translucent overlay with centered help text
     * and a Next button at the bottom right. The window params are stored on the view so
     * showTutorials can pass getLayoutParams straight to addView. The button id is what
     * showTutorials looks up.
     */
    private View createTapTutorial() {
        RelativeLayout tutorialLayout = new RelativeLayout(context);
        tutorialLayout.setBackgroundColor(getResources().getColor(R.color.media_controller_background));
        TextView textView = new TextView(context);
        textView.setText("Tap to pause.\nDouble tap to switch fullscreen.\nLong press to close.\n\nZoom in/out to change player size.");
        textView.setTextSize(18);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tutorialLayout.addView(textView, textParams);
        Button nextButton = new Button(context);
        nextButton.setText("NEXT");
        nextButton.setTextColor(Color.WHITE);
        nextButton.setBackgroundColor(getResources().getColor(R.color.colorTutorialButton));
        nextButton.setId(R.id.floating_tutorial_next_btn);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(0, 0, 20, 20);
        tutorialLayout.addView(nextButton, buttonParams);

        int WINDOW_TYPE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        // Same window type rule and not-focusable flag as the player window, so it overlays other
        // apps without taking key input.
        tutorialLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        return tutorialLayout;
    }

    /**
     * Builds the second tutorial page the same way as the first, with gesture help text and a
     * Finish button whose id showTutorials looks up.
     */
    private View createGestureTutorial() {
        RelativeLayout tutorialLayout = new RelativeLayout(context);
        tutorialLayout.setBackgroundColor(getResources().getColor(R.color.media_controller_background));
        TextView textView = new TextView(context);
        textView.setText("Scroll over left screen edge to seek video.\n\nScroll over right screen edge to change volume.\n\nSwipe left/right from screen edge to play next/previous video.\n\nExplore more options in app settings.");
        textView.setTextSize(18);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tutorialLayout.addView(textView, textParams);
        Button finishButton = new Button(context);
        finishButton.setText("FINISH");
        finishButton.setTextColor(Color.WHITE);
        finishButton.setBackgroundColor(getResources().getColor(R.color.colorTutorialButton));
        finishButton.setId(R.id.floating_tutorial_finish_btn);
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(0, 0, 20, 20);
        tutorialLayout.addView(finishButton, buttonParams);

        int WINDOW_TYPE = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;

        tutorialLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WINDOW_TYPE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT));
        return tutorialLayout;
    }

    /**
     * Divides by display density. Example: 45 px at density 3.0 is 15 dp.
     */
    private float pixelsToDp(final float px) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return px / displayMetrics.density;
    }

    /**
     * Euclidean distance in pixels converted to dp. Example: offsets 30 and 40 give 50 px, which
     * is about 16.7 dp at density 3.0, above the 15 dp drag threshold.
     */
    private float distance(float rawX, float rawY, float rawX1, float rawY1) {
        float sum = (rawX - rawX1) * (rawX - rawX1) + (rawY - rawY1) * (rawY - rawY1);
        return pixelsToDp((float) Math.sqrt(sum));
    }

    /**
     * Halves the value with integer division, then scales by the density bucket. Example: 100 at
     * XXHIGH gives 50 * 3 = 150, and 101 also gives 150. At LOW it gives (int)(37.5) = 37.
     * Densities outside the listed buckets use the XHIGH factor of 2.
     */
    public static int scaleForDensity(int dev_height, DisplayMetrics displayMetrics) {
        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return (int) (dev_height / 2 * 0.75d);
            case DisplayMetrics.DENSITY_MEDIUM:
                return dev_height / 2 * 1;
            case DisplayMetrics.DENSITY_HIGH:
                return (int) (dev_height / 2 * 1.5d);
            case DisplayMetrics.DENSITY_XHIGH:
                return dev_height / 2 * 2;
            case DisplayMetrics.DENSITY_XXHIGH:
                return dev_height / 2 * 3;
            case DisplayMetrics.DENSITY_XXXHIGH:
                return dev_height / 2 * 4;

        }
        return dev_height / 2 * 2;
    }

    private void loadFolderFiles(String uri) {
        if (uri.startsWith("file://")) uri = uri.substring(7);
        // Local collection URI for external videos; it hides the field of the same name inside
        // this method.
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = {
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE
        };
        // The folder is wrapped in % wildcards for the LIKE match, so the query also returns files
        // in its subfolders; the loop below filters those out.
        String[] selection_args = {"%" + uri + "%"};
        Cursor videoCursor = context.getContentResolver().query(videoUri, projection, MediaStore.Video.Media.DATA + " like?", selection_args, "title ASC");
        if (videoCursor == null) {
            System.err.println("Query failed");
        } else if (videoCursor.moveToFirst()) {
            System.out.println("Some content received" + videoCursor.getCount() + "items.");
            videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
            int dataColumn = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);

            do {

                String data = videoCursor.getString(dataColumn);
                // Only files directly inside the folder, not in sub folders
                // Keeps only direct children of the folder. With folder "/sdcard/Movies/",
                // "/sdcard/Movies/a.mp4" leaves "a.mp4" and is kept, while
                // "/sdcard/Movies/x/b.mp4" leaves "x/b.mp4" and is dropped. The LIKE query alone
                // also matches subfolders.
                String rest = data.substring(uri.length());
                boolean isContains = rest.contains("/");
                if (!isContains)
                    playlist.add(data);

            } while (videoCursor.moveToNext());
            videoCursor.close();
        } else {
            System.out.println("No media on device");
            videoCursor.close();
        }
    }

    /**
     * Fills the playlist with content URIs of videos whose relative path and volume both match
     * exactly, sorted by title. A null cursor adds nothing. Each entry is built from the volume's
     * own collection, so it has the same form the system uses for that volume.
     */
    private void loadMediaStoreFiles(String relativePath, String volumeName) {
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
        };

        // Both values are bound as parameters, so folder names with quotes or wildcards match
        // literally.
        String selection = MediaStore.Video.Media.RELATIVE_PATH + "=? AND " + MediaStore.Video.Media.VOLUME_NAME + "=?";
        String[] selectionArgs = {relativePath, volumeName};

        String sortOrder = MediaStore.Video.Media.TITLE;

        Cursor cursor = getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );

        while (cursor != null && cursor.moveToNext()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
            PlayerActivity.formatTime(cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)));

            // Content URI for one row: the volume's video collection with the row id appended.
            // Example: id 42 gives that collection URI ending in "/42".
            Uri videoContentUri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volumeName), id);
            playlist.add(videoContentUri.toString());
        }
        if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Pinch-to-resize for the video window. Each onScale step grows or shrinks the width by a
     * fixed step, depending on whether the fingers are farther apart or closer than at the start,
     * keeps 16:9, and clamps to the min and max bounds. Example: on a 1080 px wide screen the step
     * is (int)(6.48) = 6, so a 585 px window spreading becomes 591 x 332.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float initialSpan;
        private int stepSize;
        private float scaledWidth, scaledHeight;
        private int widthDiff;
        private WindowManager.LayoutParams windowParams;
        private RelativeLayout.LayoutParams videoParams;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // An unchanged span leaves scaledWidth as it was, so the window is set to the same
            // size again.
            if (detector.getCurrentSpan() > initialSpan)
                scaledWidth = windowParams.width + stepSize;
            else if (detector.getCurrentSpan() < initialSpan)
                scaledWidth = windowParams.width - stepSize;
            scaledHeight = scaledWidth * 9f / 16f;
            Log.d("FloatingService", "Width = " + scaledWidth + "\t Height = " + scaledHeight);

            // Past the maximum, the window takes the full current display size, not 16:9. Below
            // the minimum, it snaps to the smallest preset size.
            if (scaledWidth > maxWidth) {
                windowParams.width = maxWidth;
                windowParams.height = maxHeight;
            } else if (scaledWidth < minWidth) {
                windowParams.width = minWidth;
                windowParams.height = minHeight;
            } else {
                windowParams.width = (int) scaledWidth;
                windowParams.height = (int) scaledHeight;
            }
            windowManager.updateViewLayout(playerLayout, windowParams);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            initialSpan = detector.getCurrentSpan();

            detector.getCurrentSpanX();
            detector.getCurrentSpanY();
            // The window's current layout params. Resizing changes them and pushes them with
            // updateViewLayout, so size changes build on each other.
            windowParams = (WindowManager.LayoutParams) playerLayout.getLayoutParams();
            // The first onScale comes with the begin span, and keeps this width.
            scaledWidth = windowParams.width;
            videoParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            widthDiff = windowParams.width - videoParams.width;
            Log.d("FloatingService", "Difference: " + widthDiff + "\tWin_width: " + windowParams.width + "\tVideo_width: " + videoParams.width);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Step is 0.6% of the current screen width in pixels, truncated, so the resize speed
            // scales with the display.
            stepSize = (int) (screenWidth * 0.006);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {


        }
    }
}
