/*
 * Static map guarded by its own lock, plus a listener list guarded by another lock. Every typed
 * setter funnels into setObject, which stores the value and then notifies a snapshot of the
 * listeners outside both locks.
 */
package com.galvera.Galvera.communication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The key/value store that the SDK's native side and its Java side share, as Java sees it. Each
 * change is reported to the key change listeners.
 */
public class GalveraNativeBridge {

	/**
	 * Called on the setter's thread, after the new value is already in the store.
	 */
	public interface IGalveraNativeBridgeKeyChangeListener {
		public void onKeyChanged(String key, Object objRef);
	}

	private static final Map<String, Object> store = new HashMap<String, Object>();
	private static final List<IGalveraNativeBridgeKeyChangeListener> listeners = new ArrayList<IGalveraNativeBridgeKeyChangeListener>();

	public static void addKeyChangeListener(IGalveraNativeBridgeKeyChangeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void setObject(String key, Object value) {
		synchronized (store) {
			store.put(key, value);
		}
		List<IGalveraNativeBridgeKeyChangeListener> current;
		synchronized (listeners) {
			// The copy means no lock is held while listeners run. A listener added during a
			// notification hears only later changes.
			current = new ArrayList<IGalveraNativeBridgeKeyChangeListener>(listeners);
		}
		for (IGalveraNativeBridgeKeyChangeListener listener : current) {
			listener.onKeyChanged(key, value);
		}
	}

	public static void setString(String key, String value) {
		setObject(key, value);
	}

	public static void setInt(String key, int value) {
		setObject(key, value);
	}

	public static void setBoolean(String key, boolean value) {
		setObject(key, value);
	}

	public static void setIntArray(String key, int[] value) {
		setObject(key, value);
	}

	/**
	 * The stored value as text, or the default when the key is missing or null.
	 */
	public static String getString(String key, String defaultValue) {
		Object value;
		synchronized (store) {
			value = store.get(key);
		}
		// Any stored type comes back through toString, so after setInt("n", 5) this returns "5".
		return value != null ? value.toString() : defaultValue;
	}

	/**
	 * A copy of the whole store.
	 */
	public static Map<String, Object> getMap() {
		synchronized (store) {
			return new HashMap<String, Object>(store);
		}
	}
}
