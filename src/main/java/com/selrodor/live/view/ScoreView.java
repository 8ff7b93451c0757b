/*
 * Horizontal row of single-character TextViews that shows a score padded with leading zeros. The
 * digit count (default 4) and the per-digit layout can be set through XML attributes. init
 * inflates one view per digit and builds maxScore as all nines. setScore clamps only what is
 * shown, and getScore returns the value that was passed in.
 */
package com.selrodor.live.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrodor.live.CUEResources;

public class ScoreView extends LinearLayout {
    /**
     * Used when no attributes are given or the size attribute is absent.
     */
    private int digitCount = 4;
    private TextView[] digitViews;

    private int score;
    /**
     * Starts at 0 and grows in init. With 4 digits it becomes 9999.
     */
    private int maxScore;

    public ScoreView(Context context) {
        super(context);
        init(context, null);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int digitLayoutResId = CUEResources.LayoutRes.cue_view_score_view_game;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, CUEResources.StyleableRes.ScoreView);
            digitCount = a.getInteger(CUEResources.StyleableRes.ScoreView_size, 4);
            digitLayoutResId = a.getResourceId(CUEResources.StyleableRes.ScoreView_layout, CUEResources.LayoutRes.cue_view_score_view_game);
            // The TypedArray is recycled right after the two reads, as the attribute API requires.
            a.recycle();
        }

        setOrientation(HORIZONTAL);

        digitViews = new TextView[digitCount];
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int i = 0; i < digitCount; i++) {
            // The root of each inflated digit layout must be a TextView for the cast below.
            View digitView = inflater.inflate(digitLayoutResId, this, false);
            addView(digitView);

            // Largest displayable value: all nines for the digit count
            maxScore = maxScore * 10 + 9;

            digitViews[i] = (TextView) digitView;
        }

        // Shows all zeros at first, for example 0000 with four digits.
        setScore(0);
    }

    public void setScore(int score) {
        // The raw value is stored before clamping, so getScore can exceed what is shown.
        this.score = score;

        if (score > maxScore) {
            score = maxScore;
        }

        String scoreStr = Integer.toString(score);
        int scoreLength = scoreStr.length();
        // Example with 4 digits: score 42 becomes "42" and firstOffset is 2, so the views show 0,
        // 0, 4, 2. A score of 12345 is shown as 9999.
        int firstOffset = this.digitCount - scoreLength;
        for (int i = 0; i < this.digitCount; i++) {
            char digitChar;

            if (i < firstOffset) {
                digitChar = '0';
            } else {
                digitChar = scoreStr.charAt(i - firstOffset);
            }

            digitViews[i].setText(Character.toString(digitChar));
        }
    }

    public int getScore() {
        return score;
    }
}
