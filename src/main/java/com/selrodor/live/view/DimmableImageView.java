/*
 * Image view that wraps each non-null drawable in a StateColorDrawable. The wrapper applies a
 * SRC_ATOP color filter taken from the view's state: the disabled color when the state lacks
 * enabled, the pressed color when pressed, and no filter otherwise. Both colors come from
 * resources on each setImageDrawable call.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selrodor.live.CUEResources;

public class DimmableImageView extends AppCompatImageView {
    public DimmableImageView(Context context) {
        super(context);
    }

    public DimmableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DimmableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Null is passed through unwrapped, so clearing the image needs no wrapper.
        if (drawable == null) {
            super.setImageDrawable(null);

            return;
        }

        // Every call makes a new wrapper, so setting the same drawable twice wraps it twice.
        super.setImageDrawable(new StateColorDrawable(drawable,
                getResources().getColor(CUEResources.ColorRes.cue_pressed),
                getResources().getColor(CUEResources.ColorRes.cue_disabled)));
    }

    /**
     * Single-layer LayerDrawable whose only job is to switch a color filter as the drawable state
     * changes.
     */
    public static class StateColorDrawable extends LayerDrawable {
        private final int pressedColor;
        private final int disabledColor;

        public StateColorDrawable(Drawable drawable, int pressedColor, int disabledColor) {
            super(new Drawable[] { drawable });

            this.pressedColor = pressedColor;
            this.disabledColor = disabledColor;
        }

        @Override
        protected boolean onStateChange(int[] states) {
            // Starts as disabled. Only an explicit state_enabled entry clears this flag, so an
            // empty state array counts as disabled.
            boolean disabled = true;
            boolean pressed = false;

            for (int i : states) {
                if (i == android.R.attr.state_enabled) {
                    disabled = false;
                } else if (i == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }

            // Disabled takes precedence over pressed. SRC_ATOP tints only where the image has
            // pixels and keeps its transparent areas clear.
            if (disabled) {
                super.setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);
            } else if (pressed) {
                super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                super.setColorFilter(null);
            }

            // The state is still forwarded to the LayerDrawable base handling.
            return super.onStateChange(states);
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
