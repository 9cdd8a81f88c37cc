package com.prirelin.floatingplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Special view to zoom inside it's view bounds.
 * The content is scaled while drawing, the view bounds stay the same.
 */
public class ZoomableRelativeLayout extends RelativeLayout {

    /** Zoom ratio */
    float scale = 1;
    /** Zoom focus */
    float pivotX, pivotY;


    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /** Zoom this view by factor around a point on the view */
    public void zoomBy(float factor, float focusX, float focusY) {
        // Scale grows multiplicatively: zoomBy(2) twice gives 4, and zoomBy(0.5) then undoes one
        // step. A factor of 0 sets the scale to 0.
        scale *= factor;
        final float px, py;
        if (factor >= 1) {
            px = focusX;
            py = focusY;

            // Zooming in moves the pivot toward the focus by (1 - 1/factor). For factor 2 it moves
            // halfway, so repeated zooms converge on the finger.
            factor = 1 / factor;
        } else {
            // zooming out always moves the pivot towards the view centre
            px = getWidth()/2;
            py = getHeight()/2;
        }

        // factor is at most 1 here, so the pivot moves part of the way toward the target. A zoom
        // out of 0.5 moves it halfway to the centre.
        pivotX += (px - pivotX) * (1 - factor);
        pivotY += (py - pivotY) * (1 - factor);

        invalidate();
    }


    /** Animates the zoom back into the range 0.5 to 20 if it has left it */
    public void animateZoom() {
        Animation anim;
        if (scale < 0.5f) {
            // The starting scale is captured because setZoom rewrites this.scale on every frame;
            // interpolating from the field would compound.
            final float scale = this.scale;
            anim = new Animation() {
                @Override
                protected void applyTransformation(float time, Transformation t) {
                    setZoom(scale + (0.5f - scale)*time,
                            pivotX, pivotY);
                }
            };
        } else if (scale > 20f) {
            final float scale = this.scale;
            anim = new Animation() {
                @Override
                protected void applyTransformation(float time, Transformation t) {
                    setZoom(scale + (20f - scale)*time,
                            pivotX, pivotY);
                }
            };
        } else {
            return;
        }
        anim.setDuration(300);
        startAnimation(anim);
    }


    public void setZoom(float scale, float pivotX, float pivotY) {
        this.scale = scale;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        invalidate();
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore confine the scale to the children, so the layout's own bounds and later
        // drawing stay unscaled.
        canvas.save();
        canvas.scale(scale, scale, pivotX, pivotY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
