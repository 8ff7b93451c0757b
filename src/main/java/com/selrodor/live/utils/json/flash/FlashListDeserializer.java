/*
 * Gson adapter for a string element whose text is a JSON array of LightCue objects. The inner text
 * is parsed by a private Gson that routes every CueColors field through FlashColorDeserializer, so
 * each cue's colors can be written as arrays of color strings. A parse failure is logged and
 * yields an empty list instead of an exception.
 */
package com.selrodor.live.utils.json.flash;

import android.util.Log;

import com.selrodor.live.model.alert.CueColors;
import com.selrodor.live.model.alert.LightCue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class FlashListDeserializer implements JsonDeserializer<List<LightCue>> {
    private static final String LS_TAG = "LSFlashDeserializer";

    private final Gson gson;
    private final Type listType;

    public FlashListDeserializer() {
        super();
        // Built once per adapter instance. Registering FlashColorDeserializer here is what lets
        // the CueColors fields inside each LightCue be read from color arrays.
        gson = new GsonBuilder()
                .registerTypeAdapter(CueColors.class, new FlashColorDeserializer())
                .create();
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds LightCue
        // elements rather than generic maps.
        listType = new TypeToken<List<LightCue>>(){}.getType();
    }

    @Override
    public List<LightCue> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseFlashList(json, typeOfT, context);
    }

    public List<LightCue> parseFlashList(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            String data = json.getAsString();
            return gson.fromJson(data, listType);
        } catch (JsonParseException e) {
            Log.e(LS_TAG, "Fail to parse JSON", e);
            // Collections.emptyList is immutable, so callers must not add to the list returned
            // after a failure.
            return Collections.emptyList();
        }
    }

    /**
     * Returns the List<LightCue> type this adapter produces, as captured in the constructor.
     */
    public Type getListType() {
        return listType;
    }
}
