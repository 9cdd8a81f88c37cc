/*
 * Hosts the full-screen player. onCreate reads the video URI, start position, title and folder
 * from the launching intent, builds videoQueue, wires a PlayerController to the CustomVideoView
 * and starts playback. Public statics hold the current URI, queue, ad view and buttons, and every
 * launch overwrites them. Orientation comes from a preference: it is applied at once, or for
 * VideoDependent once the media is prepared. The music-only button hands the video and position to
 * FloatingService and finishes; onPause stores the playback state in preferences, and onDestroy
 * clears the YouTube cache when the intent marked the video as one.
 */
package com.prirelin.floatingplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

/**
 * Full-screen player. Plays the intent's URI from "seek_position" with a PlayerController, whose
 * previous and next move through videoQueue: the folder named by "relative_path" and
 * "volume_name", or the video alone.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * Static, so any code can reach them without this activity. Each onCreate rebinds them to the
     * newest layout, and nothing clears them when the activity is destroyed.
     */
    public static ImageButton orientationButton, musicOnlyButton;
    public static AdView adView;
    /**
     * loadQueue replaces this list rather than clearing it, so a reference taken during an earlier
     * launch keeps its old contents.
     */
    public static ArrayList<String> videoQueue = new ArrayList<>();
    /**
     * Starts as the intent's URI. The music-only hand-off and onPause read this field rather than
     * the intent, so whatever it names at that moment is what gets passed on or saved.
     */
    public static String currentVideoUri;
    public static Context context;

    private CustomVideoView videoView;
    private SharedPreferences preferences;
    private String title, relativePath, volumeName;
    private boolean youtubeVideo;

    /**
     * "mm:ss", or "h:mm:ss" from one hour up: 75,000 ms gives "01:15", 3,725,000 gives "1:02:05".
     */
    public static String formatTime(int ms) {
        // Integer division drops the milliseconds, so 59,999 ms shows as "00:59".
        int totalSeconds = ms / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        // Hours are not wrapped, so 100 hours prints as "100:00:00".
        int hours = totalSeconds / 3600;
        // Each call gets a fresh Formatter because format appends to its StringBuilder, and a
        // shared one would also return the earlier text.
        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        if (hours > 0)
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        return formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Deletes the folder that FloatingService plays YouTube videos through.
     */
    public static void clearCache(Context context) {
        delete(new File(context.getExternalCacheDir(), "TempVIdeo"));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, and that ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        // Runs after the children are gone because File.delete does not remove a directory that
        // still has entries.
        file.delete();
    }

    /**
     * Fades to in from transparent while from fades out and is then GONE.
     */
    public static void crossFade(final View from, View to, int duration) {
        // Alpha goes to zero before the view turns VISIBLE, so it never shows at full opacity for
        // a frame.
        to.setAlpha(0f);
        to.setVisibility(View.VISIBLE);
        // Clearing the listener matters when to was the from of an earlier crossFade: that
        // listener would otherwise fire at the end of this fade-in and set it GONE.
        to.animate().alpha(1f).setDuration(duration).setListener(null);
        from.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Hidden only at the end, so from keeps its layout space while it fades.
                from.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The folder's videos as content URIs in title order, as FloatingService builds its playlist.
     */
    private void loadQueue(Uri videoUri) {
        videoQueue = new ArrayList<>();
        // Without both folder values the queue holds only the launch video.
        if (TextUtils.isEmpty(relativePath) || TextUtils.isEmpty(volumeName)) {
            videoQueue.add(videoUri.toString());
            return;
        }
        // The query matches both columns exactly and sorts by TITLE, so titles set the queue
        // order, not the order the videos were added.
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID},
                MediaStore.Video.Media.RELATIVE_PATH + "=? AND " + MediaStore.Video.Media.VOLUME_NAME + "=?",
                new String[]{relativePath, volumeName},
                MediaStore.Video.Media.TITLE);
        // A null cursor leaves the queue empty, without even the launch video.
        while (cursor != null && cursor.moveToNext()) {
            // Each row's _ID is appended to the volume's own content URI: _ID 42 on volume
            // external_primary gives that volume's video URI ending in /42.
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.getContentUri(volumeName), cursor.getLong(0));
            videoQueue.add(uri.toString());
        }
        if (cursor != null)
            cursor.close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the application context, not the activity, so the static field never holds the
        // activity itself.
        context = getApplicationContext();
        setContentView(R.layout.activity_player);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        orientationButton = findViewById(R.id.orientation_button);
        musicOnlyButton = findViewById(R.id.music_only_button);
        adView = findViewById(R.id.adView);
        // Ad load results go to PlayerController's static showAd and hideAd.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                PlayerController.hideAd();
            }

            @Override
            public void onAdLoaded() {
                PlayerController.showAd();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());

        Intent intent = getIntent();
        // A null data URI fails when currentVideoUri is set below, so the intent must carry one.
        final Uri videoUri = intent.getData();
        int seekPosition = intent.getIntExtra("seek_position", 0);
        title = intent.getStringExtra("title");
        relativePath = intent.getStringExtra("relative_path");
        volumeName = intent.getStringExtra("volume_name");
        youtubeVideo = intent.getBooleanExtra("YoutubeVideo", false);
        currentVideoUri = videoUri.toString();
        loadQueue(videoUri);

        // Landscape and Portrait lock at once, VideoDependent waits for onPrepared, and any other
        // value requests nothing.
        final String orientation = preferences.getString("preference_startup_orientation", "VideoDependent");
        if (orientation.equals("Landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else if (orientation.equals("Portrait"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        orientationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the current configuration, so a portrait or undefined orientation always
                // switches to landscape.
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        });
        musicOnlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As in the floating player, YouTube videos do not play as music only.
                if (youtubeVideo) {
                    Toast.makeText(context, R.string.music_only_restricted_by_youtube, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The service gets the position at tap time plus the title and folder extras.
                // finish then runs onPause, which stores the same state.
                Intent music = new Intent(getApplicationContext(), FloatingService.class);
                music.setData(Uri.parse(currentVideoUri));
                music.putExtra("MusicOnly", true);
                music.putExtra("seek_position", videoView.getCurrentPosition());
                music.putExtra("title", title);
                music.putExtra("relative_path", relativePath);
                music.putExtra("volume_name", volumeName);
                startService(music);
                // YouTube videos return above, so this finish never triggers the cache clearing in
                // onDestroy.
                finish();
            }
        });

        videoView = findViewById(R.id.videoView);
        // PlayerController finds the video view inside its anchor.
        final PlayerController controller = new PlayerController(this);
        // Player and controller are wired both ways. The controller drives videoView, and
        // videoView shows or hides the controller on touch.
        controller.setMediaPlayer(videoView);
        controller.setAnchorView(findViewById(R.id.video_frame));
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Width over height gives landscape: 1920x1080 locks landscape, while 1080x1920 or
                // a square video locks portrait.
                if (orientation.equals("VideoDependent"))
                    setRequestedOrientation(mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                controller.show();
            }
        });
        videoView.setVideoURI(videoUri);
        // The seek is issued before preparation. VideoView holds it and applies it once the media
        // is prepared, so start begins from there.
        videoView.seekTo(seekPosition);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including the one after a music-only hand-off. apply writes the
        // values asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_played_video_uri", currentVideoUri);
        editor.putInt("last_played_video_position", videoView.getCurrentPosition());
        editor.putString("last_played_video_title", title);
        editor.putString("last_played_video_relative_path", relativePath);
        editor.putString("last_played_video_volume_name", volumeName);
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // FloatingService leaves the YouTube cache to this player when it hands a video over.
        if (youtubeVideo)
            clearCache(getApplicationContext());
    }
}
