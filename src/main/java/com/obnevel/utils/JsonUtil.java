/*
 * Wraps one shared Gson instance. readValue maps a whole document onto a class, while readJson2Map
 * first parses the text into a tree and then converts each top-level value on its own.
 */
package com.obnevel.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON text to objects, on Gson. Bad JSON throws Gson's unchecked JsonParseException or an
 * IllegalStateException.
 */
public class JsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T readValue(String json, Class<T> type){
        // A null or empty json gives null instead of throwing.
        return gson.fromJson(json, type);
    }

    /**
     * Reads a JSON object, each value as valueType. With String.class a number or a boolean comes
     * back as its text; a JSON null stays null.
     */
    public static Map<String, Object> readJson2Map(String json, Class<?> valueType){
        Map<String, Object> map = new HashMap<>();
        // The top level must be an object: an array or a plain value makes getAsJsonObject throw
        // IllegalStateException.
        for(Map.Entry<String, JsonElement> entry : JsonParser.parseString(json).getAsJsonObject().entrySet()){
            // A nested object or array as a value throws when valueType is String.class.
            map.put(entry.getKey(), gson.fromJson(entry.getValue(), valueType));
        }
        return map;
    }
}
