/*
 * AppCompatTextView that applies a custom font through TypefaceUtils when it is inflated from XML
 * with attributes.
 */
package com.selrodor.live.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TypefaceTextView extends AppCompatTextView {
    public TypefaceTextView(Context context) {
        super(context);
        // A view created in code has no attributes, so its default typeface is left untouched.
        applyTypeface(null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attrs) {
        if (attrs != null) {
            TypefaceUtils.applyFromAttributes(this, attrs);
        }
    }
}
