package player;

/**
 * A callback for listening to player events.
 */
public interface PlayerCallback {
    void onRelease();
    
    void onPause();
    
    void onPlay();
    
    /**
     * Unlike the other callbacks, seeking reports a boolean result back to the caller.
     */
    boolean onSeek(int pos);
}
