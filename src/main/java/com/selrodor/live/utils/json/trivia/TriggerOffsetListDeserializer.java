/*
 * Gson adapter for a string element whose text is a JSON array of TriggerOffset objects. The text
 * is parsed with a plain Gson into a list. Unlike the flash list adapter, this one lets parse
 * errors propagate to the caller.
 */
package com.selrodor.live.utils.json.trivia;

import com.selrodor.live.model.trivia.TriggerOffset;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class TriggerOffsetListDeserializer implements JsonDeserializer<List<TriggerOffset>> {
    private final Gson gson;
    private final Type listType;

    public TriggerOffsetListDeserializer() {
        super();
        gson = new Gson();
        listType = new TypeToken<List<TriggerOffset>>(){}.getType();
    }

    @Override
    public List<TriggerOffset> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseTriggerOffsets(json, typeOfT, context);
    }

    public List<TriggerOffset> parseTriggerOffsets(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String data = json.getAsString();
        // The inner text must be a JSON array whose objects match TriggerOffset's fields. A
        // JsonParseException raised here reaches the caller unchanged.
        return gson.fromJson(data, listType);
    }

    /**
     * Returns the List<TriggerOffset> type captured in the constructor.
     */
    public Type getListType() {
        return listType;
    }
}
