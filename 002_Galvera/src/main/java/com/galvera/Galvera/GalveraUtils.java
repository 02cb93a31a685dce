/*
 * Recursive two-way conversion between plain Java collections and org.json values. toJSON builds
 * JSONObject and JSONArray trees, and fromJSON turns them back into HashMap and ArrayList trees.
 * compareJSON converts both sides that way and compares the resulting maps.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.device.GalveraDeviceLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between Java values and JSON values.
 */
public class GalveraUtils {

	public static JSONObject toJSON(Map<String, Object> map) {
		JSONObject obj = new JSONObject();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			try {
				// A failing entry is logged and skipped, so the result can hold fewer keys than
				// the map. JSONObject.put throws, for example, on a NaN or infinite double.
				obj.put(entry.getKey(), toJSON(entry.getValue()));
			} catch (JSONException e) {
				GalveraDeviceLog.debug("Cannot convert key to JSON: " + entry.getKey());
			}
		}
		return obj;
	}

	/**
	 * Maps become objects, collections and arrays (int[] included) become arrays, null becomes
	 * JSONObject.NULL; strings, numbers, booleans and JSON values are returned as they are.
	 */
	@SuppressWarnings("unchecked")
	public static Object toJSON(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Map) {
			return toJSON((Map<String, Object>) value);
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJSON(item));
			}
			return array;
		}
		// java.lang.reflect.Array reads primitive arrays too, boxing each element, so int[]{1,2}
		// becomes [1,2].
		if (value.getClass().isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++) {
				array.put(toJSON(Array.get(value, i)));
			}
			return array;
		}
		return value;
	}

	/**
	 * Objects become HashMaps and arrays ArrayLists, all the way down; null gives null.
	 */
	public static HashMap<String, Object> fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, fromJSONValue(json.opt(key)));
		}
		return map;
	}

	private static Object fromJSONValue(Object value) {
		if (value instanceof JSONObject) {
			return fromJSON((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJSONValue(array.opt(i)));
			}
			return list;
		}
		// Nulls stay as entries, so {"a":null} gives a map in which key a maps to null.
		return value == JSONObject.NULL ? null : value;
	}

	/**
	 * True when both hold the same keys with equal values, nested objects and arrays included.
	 */
	public static boolean compareJSON(JSONObject a, JSONObject b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Map.equals ignores key order, but numbers compare by boxed type, so an Integer 1 and a
		// Long 1 count as different.
		return fromJSON(a).equals(fromJSON(b));
	}
}
