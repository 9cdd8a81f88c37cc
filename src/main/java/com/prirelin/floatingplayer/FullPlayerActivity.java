/*
 * Runs a full-screen player built from the fullscreenplayer library's VideoView and
 * FullScreenPlayerController, both found in the content_player layout. setupPlayer connects the
 * controller to the view and starts a fixed file, Face.mp4, at the root of external storage. It
 * runs from onCreate and again when a result with request code 1 reports that overlay permission
 * is granted.
 */
package com.prirelin.floatingplayer;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import fullscreenplayer.controller.FullScreenPlayerController;
import fullscreenplayer.view.VideoView;

public class FullPlayerActivity extends AppCompatActivity {

    VideoView videoView;
    FullScreenPlayerController playerController;

    private void setupPlayer(){
        videoView = this.findViewById(R.id.play_video_texture);
        playerController = this.findViewById(R.id.play_video_controller);

        /* Set the media controller buttons. */
        videoView.setMediaController(playerController);

        /* Start play video. */
        Uri videoUri = Uri.parse(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +"Face.mp4");
        int startPosition = 0;
        // A start position of 0 plays the file from the beginning.
        videoView.setVideoUri(videoUri, startPosition);
        videoView.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. Below Android M nothing happens, and when permission is
        // still missing, only a message is printed.
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // SYSTEM_ALERT_WINDOW permission not granted...
                    System.out.println("Permission not granted.");
                }else {
                    System.out.println("Success");
                    setupPlayer();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_player);

        setupPlayer();
    }
}
