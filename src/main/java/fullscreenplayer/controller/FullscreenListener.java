/*
 * Receives the new on/off state when fullscreen mode changes.
 */
package fullscreenplayer.controller;

public interface FullscreenListener {
    void onFullscreenChanged(boolean fullscreenEnabled);
}
