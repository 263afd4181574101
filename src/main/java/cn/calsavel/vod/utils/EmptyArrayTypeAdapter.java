/*
 * Gson reader for a bean the server sometimes sends as an empty array ([]) instead of an object:
 * an array reads as null, anything else as the bean.
 */
package cn.calsavel.vod.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class EmptyArrayTypeAdapter<T> implements JsonDeserializer<T> {
    private static final Gson GSON = new Gson();
    private final Class<T> type;

    public EmptyArrayTypeAdapter(Class<T> type) {
        this.type = type;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull() || json.isJsonArray()) return null;
        return GSON.fromJson(json, type);
    }
}
