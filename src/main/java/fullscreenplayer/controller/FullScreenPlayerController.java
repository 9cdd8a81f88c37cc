/*
 * Builds its bar in code, with a play/pause button beside a seek bar that stretches over the
 * remaining width, and drives whatever VideoPlayer setMediaPlayer supplies. The button toggles
 * playback and then redraws its icon from isPlaying. Dragging the bar seeks to the matching
 * fraction of getDuration, and show and hide only switch visibility.
 */
package fullscreenplayer.controller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.prirelin.floatingplayer.R;

import player.VideoPlayer;

/**
 * A play/pause button and a seek bar over the player's duration, in thousandths of it.
 */
public class FullScreenPlayerController extends FrameLayout implements FullscreenController {

    private VideoPlayer player;
    private final ImageButton playPauseButton;
    private final SeekBar seekBar;

    public FullScreenPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.media_controller_background));
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        // The pause icon is set before any player exists, so it assumes playback is running.
        playPauseButton.setImageResource(R.drawable.ic_pause_circle_outline_white_36dp);
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setMediaPlayer must run before the first click or drag, since player starts out
                // null.
                if (player.isPlaying())
                    player.pause();
                else
                    player.start();
                updatePlayPauseIcon();
            }
        });
        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek. The long cast keeps the product from overflowing
                // int: a 3,600,000 ms video at progress 250 gives 900,000,000 and seeks to 900,000
                // ms, but at progress 1000 the product of 3,600,000,000 would not fit in an int.
                if (fromUser)
                    seekTo((int) ((long) player.getDuration() * progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        bar.addView(playPauseButton);
        // Width 0 with weight 1 gives the seek bar all the space left after the button.
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(bar);
    }

    private void updatePlayPauseIcon() {
        playPauseButton.setImageResource(player.isPlaying()
                ? R.drawable.ic_pause_circle_outline_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }

    @Override
    public void setMediaPlayer(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playPauseButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void seekTo(int ms) {
        player.seekTo(ms);
    }
}
