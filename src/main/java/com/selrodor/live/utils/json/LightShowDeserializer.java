/*
 * Gson adapter that takes a JSON string value whose text is itself serialized JSON and parses that
 * inner text into a JsonPayload. A private plain Gson instance does the second parse.
 */
package com.selrodor.live.utils.json;

import com.selrodor.live.model.payload.JsonPayload;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class LightShowDeserializer implements JsonDeserializer<JsonPayload> {
    /**
     * Plain Gson with no adapters registered, so the inner JSON maps onto JsonPayload fields by
     * reflection only.
     */
    private final Gson gson = new Gson();

    @Override
    public JsonPayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseLightShow(json, typeOfT, context);
    }

    // The element holds the object as an embedded JSON string
    public JsonPayload parseLightShow(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String data = json.getAsString();
        return gson.fromJson(data, JsonPayload.class);
    }
}
