/*
 * Contract for fullscreen playback controls bound to a player: enable, show, hide, and seek in
 * milliseconds.
 */
package fullscreenplayer.controller;

import player.VideoPlayer;

public interface FullscreenController {
    void setMediaPlayer(VideoPlayer player);

    void setEnabled(boolean enabled);

    void show();
    
    void hide();

    void seekTo(int ms);
}
