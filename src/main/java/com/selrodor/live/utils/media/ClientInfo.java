/*
 * Static helpers that read the client id from a string resource, build a share link from it, read
 * the device's Android ID, and parse a minute offset from CUEData. findClosest walks a map and
 * scores each key with countMismatches, which counts differing characters at the same positions.
 * It then wraps the best key and value in a ClosestMatch, or returns null when even the best key
 * has too many mismatches.
 */
package com.selrodor.live.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.selrodor.live.CUEResources;
import com.selrodor.live.model.CUEData;

import java.util.Map;

public class ClientInfo {
    /**
     * When the client id resource is empty, the link falls back to "CUE". For example, an id "X"
     * yields the update URL followed by "?app=X".
     */
    public static String getShareUrl(Context ctx) {
        String clientId = getClientId(ctx);
        if(TextUtils.isEmpty(clientId)) {
            clientId = "CUE";
        }
        return ctx.getString(CUEResources.StringRes.cue_data_update_url) +
                "?app=" +
                clientId;
    }

    public static boolean isDefaultClient(Context ctx) {
        String clientId = getClientId(ctx);
        return "CUE".equals(clientId);
    }

    public static String getClientId(Context ctx) {
        return ctx.getString(CUEResources.StringRes.cue_client_id);
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A null cueData or a null diffMin gives the default. Integer.decode also accepts "0x"/"#" hex
     * and leading-zero octal, so "010" yields 8. Non-numeric text throws NumberFormatException.
     */
    public static int getDiffMinutesOrDefault(CUEData cueData, int defaultDiffMinutes) {
        String diffMinsString = cueData == null ? null : cueData.getDiffMin();
        return diffMinsString == null ? defaultDiffMinutes : Integer.decode(diffMinsString);
    }

    public static class ClosestMatch<T> {
        private final String key;
        private final T value;
        private final long createdAt;

        public ClosestMatch(String key, T value) {
            this.key = key;
            this.value = value;
            this.createdAt = System.currentTimeMillis();
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Returns null for an empty map, or when the best difference exceeds maxErrors or the best
     * value is null. Because the comparison is <=, a later key with an equal score replaces an
     * earlier one. Keys whose length differs from soughtKey score Short.MAX_VALUE, so they match
     * only if maxErrors is that large.
     */
    public static <T> ClosestMatch<T> findClosest(Map<String, T> dictionary,
                                                  int maxErrors,
                                                  String soughtKey) {
        String closestKey = null;
        T closestValue = null;
        if(dictionary.isEmpty()) {
            return null;
        }
        // The first entry always overwrites this value, because closestValue starts null.
        short closestDifference = 666;
        for (String currentKey : dictionary.keySet()) {
            T currentValue = dictionary.get(currentKey);
            short difference = countMismatches(currentKey, soughtKey);
            if(closestValue == null || difference <= closestDifference) {
                closestKey = currentKey;
                closestDifference = difference;
                closestValue = currentValue;
                if(difference == 0) {
                    break; // Perfect
                }
            }
        }
        if(closestDifference <= maxErrors && closestKey != null && closestValue != null) {
            return new ClosestMatch<>(closestKey, closestValue);
        }
        return null;
    }

    /**
     * Counts position-by-position differences: "abc" against "abd" gives 1. Strings of different
     * length get Short.MAX_VALUE instead.
     */
    private static short countMismatches(String v1, String v2) {
        if(v1.length() != v2.length()) {
            return Short.MAX_VALUE;
        }
        short result = 0;
        for(int i = 0; i < v1.length(); ++i) {
            char c1 = v1.charAt(i);
            char c2 = v2.charAt(i);
            if(c1 != c2) {
                result++;
            }
        }
        return result;
    }
}
