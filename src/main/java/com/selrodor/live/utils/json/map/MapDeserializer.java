/*
 * Gson adapter for a string element whose text is a JSON object of string keys and string values.
 * The text is parsed into a Map<String, String>, which is then wrapped in a FilterMap.
 */
package com.selrodor.live.utils.json.map;

import com.selrodor.live.model.photo.FilterMap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class MapDeserializer implements JsonDeserializer<FilterMap> {
    private final Gson gson;
    private final Type mapType;

    public MapDeserializer() {
        super();
        gson = new Gson();
        // The TypeToken keeps both generic arguments, so Gson produces string values instead of
        // guessing their types.
        mapType = new TypeToken<Map<String, String>>(){}.getType();
    }

    @Override
    public FilterMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseMap(json, typeOfT, context);
    }

    public FilterMap parseMap(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String data = json.getAsString();
        // A JSON null literal as the inner text makes Gson return null, and that null is handed to
        // FilterMap unchanged.
        Map<String, String> map = gson.fromJson(data, mapType);
        return new FilterMap(map);
    }
}
