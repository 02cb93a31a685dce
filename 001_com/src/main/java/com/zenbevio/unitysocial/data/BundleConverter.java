/*
 * Walks the object's keys once and picks a typed put for each value, so readers of the Bundle can
 * use getInt, getLong and so on for the numbers.
 */
package com.zenbevio.unitysocial.data;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON to Bundle: strings, booleans and numbers keep their types, nested objects become Bundles,
 * anything else is kept as its JSON text.
 */
public final class BundleConverter
{
	private BundleConverter()
	{
	}

	public static Bundle fromJSON(JSONObject json) throws JSONException
	{
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONObject)
			{
				// A JSONException thrown at any nesting level propagates out and aborts the whole
				// conversion.
				bundle.putBundle(key, fromJSON((JSONObject) value));
			}
			else if (value instanceof String)
			{
				bundle.putString(key, (String) value);
			}
			else if (value instanceof Boolean)
			{
				bundle.putBoolean(key, (Boolean) value);
			}
			else if (value instanceof Integer)
			{
				bundle.putInt(key, (Integer) value);
			}
			else if (value instanceof Long)
			{
				bundle.putLong(key, (Long) value);
			}
			else if (value instanceof Double)
			{
				bundle.putDouble(key, (Double) value);
			}
			else
			{
				// Arrays and JSONObject.NULL land here. For example, [1,2] is stored as the string
				// "[1,2]" and a JSON null as the string "null".
				bundle.putString(key, value.toString());
			}
		}
		return bundle;
	}
}
