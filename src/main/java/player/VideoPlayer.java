/*
 * Implemented by fullscreenplayer.view.VideoView, whose inherited platform methods already match
 * these signatures.
 */
package player;

/**
 * What a controller calls on the player it controls. Positions and durations are in ms.
 */
public interface VideoPlayer {
    void start();

    void pause();

    boolean isPlaying();

    void seekTo(int ms);

    int getCurrentPosition();

    int getDuration();
}
