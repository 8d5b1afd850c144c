package com.sonyericsson.email.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper Class for converting from java objects to Json objects and back.
 */
public class JsonHelper {

    /**
     * Converts a Map into a JSONObject and an Iterable into a JSONArray. Map
     * values are converted recursively, elements of an Iterable are put as
     * they are. Any other object is returned unchanged.
     *
     * @param object The object to convert.
     * @return a JSONObject, a JSONArray or the object itself.
     * @throws JSONException If a value cannot be put into the JSON object.
     */
    public static Object toJson(final Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                // Keys become strings via toString(), so a null key throws NullPointerException.
                // Values are converted recursively.
                json.put(key.toString(), toJson(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : (Iterable<?>) object) {
                // Elements are put unconverted, so a Map inside a List stays a Map rather than
                // becoming a JSONObject.
                json.put(value);
            }
            return json;
        } else {
            // Null and plain values such as strings or numbers are returned as they are.
            return object;
        }
    }

    /**
     * Extract the data into a java.util.List<Object> format. Nested JSON objects
     * and arrays are converted to java.util.Map and java.util.List, and
     * JSONObject.NULL becomes null.
     *
     * @param arr The JSonArray containing the data
     * @return a java.util.List<Object> containing the data
     * @throws JSONException
     */
    public static List<Object> toList(final JSONArray arr) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(unwrapJson(arr.get(i)));
        }
        return list;
    }

    /**
     * Extract the data into a java.util.Map<String, Object> format. Nested JSON
     * objects and arrays are converted to java.util.Map and java.util.List, and
     * JSONObject.NULL becomes null.
     *
     * @param jsonObj The JSONObject containing your data
     * @return a java.util.Map<String, Object> containing the data
     * @throws JSONException
     */
    public static Map<String, Object> toMap(final JSONObject jsonObj) throws JSONException {
        Map<String, Object> toMap = new HashMap<String, Object>();
        // Key order is lost anyway, since the result is a HashMap.
        Iterator<String> keysIt = jsonObj.keys();
        while (keysIt.hasNext()) {
            String key = keysIt.next();
            Object value = jsonObj.get(key);
            toMap.put(key, unwrapJson(value));
        }
        return toMap;
    }

    private static Object unwrapJson(final Object value) throws JSONException {
        // JSONObject.NULL is a single sentinel object, so an identity check is enough.
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        } else {
            return value;
        }
    }
}
