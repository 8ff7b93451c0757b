/*
 * ProgressBar that recolors its secondary-progress layer. The layer uses backgroundColor while
 * progress stays below timeExpiringTimeout and timeExpiringColor once progress reaches it. Every
 * setProgress call re-evaluates the color, and the color setters call setProgress so a new color
 * applies at once. Color.WHITE is treated as "leave the tint alone" in both tint paths. The
 * progress drawable must be a LayerDrawable with progress and secondaryProgress layers.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CountdownProgressBar extends ProgressBar {
    private int backgroundColor = Color.WHITE;
    private int timeExpiringColor = Color.WHITE;
    /**
     * Defaults to 0, so until it is set every non-negative progress counts as expiring.
     */
    private int timeExpiringTimeout;

    /**
     * The last color decided for the secondary layer, kept so the same tint is not applied twice.
     * It starts as white, which also matches both color defaults.
     */
    private int appliedSecondaryColor = Color.WHITE;

    public CountdownProgressBar(Context context) {
        super(context);
    }

    public CountdownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountdownProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CountdownProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The cast requires a LayerDrawable. Passing white skips the tint, and the progress layer
     * keeps whatever tint it had.
     */
    public void setProgressColor(int color) {
        Drawable progressLayer = ((LayerDrawable) getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
        if (color != Color.WHITE) {
            DrawableCompat.setTint(progressLayer, color);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // Re-sending the current progress recomputes the secondary tint with the new color.
        setProgress(getProgress());
    }

    public void setTimeExpiringColor(int timeExpiringColor) {
        this.timeExpiringColor = timeExpiringColor;
        setProgress(getProgress());
    }

    public void setTimeExpiringTimeout(int timeExpiringTimeout) {
        this.timeExpiringTimeout = timeExpiringTimeout;
    }

    public void disableTimeExpiring() {
        // Every progress value other than Integer.MAX_VALUE is below this threshold, so the
        // secondary layer keeps backgroundColor.
        timeExpiringTimeout = Integer.MAX_VALUE;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        updateSecondaryColor(progress);
    }

    // Tints the secondary layer only when the required color changes
    private void updateSecondaryColor(int progress) {
        // Example: with timeout 5, progress 7 picks timeExpiringColor and progress 3 picks
        // backgroundColor.
        int requiredColor = progress < timeExpiringTimeout
                ? backgroundColor
                : timeExpiringColor;
        if (appliedSecondaryColor == requiredColor) {
            return;
        }

        appliedSecondaryColor = requiredColor;

        Drawable secondaryLayer = ((LayerDrawable) getProgressDrawable()).findDrawableByLayerId(android.R.id.secondaryProgress);
        // White is recorded as applied without retinting the layer.
        if (requiredColor != Color.WHITE) {
            DrawableCompat.setTint(secondaryLayer, requiredColor);
        }
    }
}
