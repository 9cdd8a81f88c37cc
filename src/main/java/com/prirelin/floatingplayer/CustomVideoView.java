/*
 * A plain VideoView subclass whose only addition is the two-argument constructor that layout
 * inflation calls.
 */
package com.prirelin.floatingplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The full-screen player's video view, as PlayerActivity's layout inflates it.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
