/*
 * Maps integer typeface types 1 to 9 to string resources that hold font asset paths, and loads
 * each font from assets. Loaded fonts are cached by type in a static SparseArrayCompat shared by
 * every caller. The loaded fonts are applied to TextViews, or through TypefaceSpan to menu item
 * titles. Type 0 means "keep the current typeface" in every entry point.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v4.util.SparseArrayCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.TextView;

import com.selrodor.live.CUEResources;

public class TypefaceUtils {
    private static final int prefFontResId = CUEResources.StringRes.cue_font_pref;
    private static final int scoreboardFontResId = CUEResources.StringRes.cue_font_scoreboardFont;
    private static final int prefListeningLabelFontResId = CUEResources.StringRes.cue_font_prefListeningLabelFont;
    private static final int directionsLabelFontResId = CUEResources.StringRes.cue_font_directionsLabelFont;
    /**
     * Types 2 and 5 resolve to the same string resource, so both load the same asset.
     */
    private static final int scoreboardFontAlias = CUEResources.StringRes.cue_font_scoreboardFont;
    private static final int infoFontBoldResId = CUEResources.StringRes.cue_font_infoFontBold;
    private static final int infoFontRegResId = CUEResources.StringRes.cue_font_infoFontReg;
    private static final int infoFontItalicsResId = CUEResources.StringRes.cue_font_infoFontItalics;
    private static final int triviaScoreResId = CUEResources.StringRes.cue_font_triviaScore;

    // Typeface type -> string resource holding the font asset path
    private static final SparseArrayCompat<Integer> fontResIds;
    /**
     * Filled lazily by loadTypeface. In this code entries are never removed.
     */
    private static final SparseArrayCompat<Typeface> typefaceCache;

    static {
        fontResIds = new SparseArrayCompat<>();
        fontResIds.put(1, prefFontResId);
        fontResIds.put(2, scoreboardFontResId);
        fontResIds.put(3, prefListeningLabelFontResId);
        fontResIds.put(4, directionsLabelFontResId);
        fontResIds.put(5, scoreboardFontAlias);
        fontResIds.put(6, infoFontBoldResId);
        fontResIds.put(7, infoFontRegResId);
        fontResIds.put(8, infoFontItalicsResId);
        fontResIds.put(9, triviaScoreResId);

        typefaceCache = new SparseArrayCompat<>();
    }

    public static void applyFromAttributes(TextView textView, AttributeSet attrs) {
        TypedArray a = textView.getContext().obtainStyledAttributes(attrs, CUEResources.StyleableRes.TextTypefaceStyle);
        // A missing typeface_type attribute defaults to type 1, so an XML-inflated
        // TypefaceTextView always gets a custom font unless the attribute is 0.
        int type = a.getInteger(CUEResources.StyleableRes.TextTypefaceStyle_typeface_type, 1);
        a.recycle();

        applyTypeface(textView, type);
    }

    public static void applyTypeface(TextView textView, int typefaceType) {
        // In the layout editor preview the default font is kept.
        if (textView.isInEditMode()) {
            return;
        }

        if (typefaceType == 0) {
            return;
        }

        Typeface typeface = loadTypeface(textView.getContext(), typefaceType);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }

    public static void applyToMenuItem(Context context, MenuItem item, int typefaceType) {
        if (typefaceType == 0) {
            return;
        }

        Typeface typeface = loadTypeface(context, typefaceType);
        if (typeface != null) {
            // The existing title is wrapped in a span covering its whole length.
            // INCLUSIVE_INCLUSIVE lets text inserted at either end take the font too.
            SpannableString spannableString = new SpannableString(item.getTitle());
            spannableString.setSpan(new TypefaceSpan(typeface), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            item.setTitle(spannableString);
        }
    }

    /**
     * Nonzero types must be 1 to 9. Any other key makes fontResIds.get return null, and unboxing
     * that null for getString throws NullPointerException.
     */
    public static Typeface loadTypeface(Context context, int typefaceType) {
        if (typefaceType == 0) {
            return null;
        }

        Typeface typeface = typefaceCache.get(typefaceType);
        if (typeface == null) {
            // The first request for a type reads the asset path and creates the Typeface, and
            // later requests reuse the cached one. Types 2 and 5 are cached separately, so the
            // shared asset is loaded twice.
            String assetName = context.getString(fontResIds.get(typefaceType));
            typeface = Typeface.createFromAsset(context.getAssets(), assetName);
            typefaceCache.put(typefaceType, typeface);
        }

        return typeface;
    }
}
