/*
 * Gson adapter that reads a JSON array of up to three color strings into a CueColors. Each string
 * goes through Color.parseColor, and a missing or empty entry becomes 0. A Gson parse error is
 * logged and turned into a null result, so callers must handle a null CueColors.
 */
package com.selrodor.live.utils.json.flash;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.selrodor.live.model.alert.CueColors;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FlashColorDeserializer implements JsonDeserializer<CueColors> {
    private static final String LS_TAG = "LSFlashColorDeserializer";

    @Override
    public CueColors deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseFlashColor(json, typeOfT, context);
    }

    public CueColors parseFlashColor(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonArray array = json.getAsJsonArray();

            int arrayLen = array.size();

            // The first entry is read without a size check, and entries after the third are
            // ignored.
            String color1 = array.get(0).getAsString();
            String color2 = null;
            String color3 = null;

            if (arrayLen > 1) {
                color2 = array.get(1).getAsString();
            }

            if (arrayLen > 2) {
                color3 = array.get(2).getAsString();
            }

            // 0 marks an absent or empty color. For example, ["#FF0000"] yields
            // CueColors(0xFFFF0000, 0, 0), and ["#FF0000", ""] yields the same values.
            int color1parsed = 0;
            if (!TextUtils.isEmpty(color1)) {
                color1parsed = Color.parseColor(color1);
            }

            int color2parsed = 0;
            if (!TextUtils.isEmpty(color2)) {
                color2parsed = Color.parseColor(color2);
            }

            int color3parsed = 0;
            if (!TextUtils.isEmpty(color3)) {
                color3parsed = Color.parseColor(color3);
            }

            return new CueColors(color1parsed, color2parsed, color3parsed);
        } catch (JsonParseException e) {
            Log.e(LS_TAG, "Fail to parse JSON", e);
            return null;
        }
    }
}
