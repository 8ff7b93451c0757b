/*
 * Text span that applies one Typeface to the paint and adds subpixel text positioning. It does
 * this both when text is measured and when it is drawn.
 */
package com.selrodor.live.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/* package */ class TypefaceSpan extends MetricAffectingSpan {
    private Typeface typeface;

    /* package */ TypefaceSpan(Typeface typefaceValue) {
        super();

        typeface = typefaceValue;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // Applying the same settings in both update methods keeps measured widths in line with the
        // drawn glyphs.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
