package com.selrodor.live.utils;

import android.text.TextUtils;

public class TextFallbacks {

    private TextFallbacks() {
    }

    /**
     * Returns fallback when value is null or empty, else value.
     */
    public static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
