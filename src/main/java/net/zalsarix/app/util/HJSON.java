package net.zalsarix.app.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between org.json values and plain Java maps and lists.
 */
public class HJSON {

    /**
     * Map becomes JSONObject, List becomes JSONArray, null becomes JSONObject.NULL (recursively);
     * other values stay as they are.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object == null) return JSONObject.NULL;
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (object instanceof List) {
            JSONArray json = new JSONArray();
            for (Object item : (List<?>) object) {
                json.put(toJSON(item));
            }
            return json;
        }
        return object;
    }

    /**
     * Parses any JSON text (object, array or single value) into maps, lists and plain values.
     */
    public static Object fromJsonString(String json) throws JSONException {
        return fromJson(new JSONTokener(json).nextValue());
    }

    /**
     * JSONObject becomes Map, JSONArray becomes List, JSONObject.NULL becomes null (recursively);
     * numbers and other values stay as org.json gives them.
     */
    public static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) return objectToMap((JSONObject) json);
        if (json instanceof JSONArray) return arrayToList((JSONArray) json);
        return json;
    }

    public static Map<String, Object> objectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static List arrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }
}
