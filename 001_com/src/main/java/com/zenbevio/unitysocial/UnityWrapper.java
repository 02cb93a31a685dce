/*
 * A singleton that links the Unity engine with UnitySocial, reaching UnityPlayer only through
 * reflection. Initialization finds the activity's mUnityPlayer and caches its UnitySendMessage,
 * windowFocusChanged, pause and resume methods. It then creates UnitySocial and replays any tags,
 * flags, colour theme, entry point size and manifest server stored while it was null. UnitySocial
 * events come back through Listener and go to the named listener object. Pause and resume requests
 * reach the engine on the main thread after 100 ms, and an open selfie mode absorbs them.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zenbevio.unitysocial.annotation.Keep;
import com.zenbevio.unitysocial.data.BundleConverter;
import com.zenbevio.unitysocial.log.Logger;
import com.zenbevio.unitysocial.pushnotification.PushNotificationOptions;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class UnityWrapper
{
	/**
	 * Set only after initializeWrapper returns; Listener.unitySendMessage skips forwarding while
	 * it is null.
	 */
	private String eventListenerName = null;

	/**
	 * Static method, invoked with a null receiver in sendUnityMessage; while null, messages are
	 * dropped with an error log.
	 */
	private Method unitySendMessageMethod = null;

	private Method windowFocusChangedMethod = null;
	private Method resumeMethod = null;
	private Method pauseMethod = null;

	private UnitySocial unitySocial;
	/**
	 * The activity's mUnityPlayer instance, used as the receiver for focus, pause and resume
	 * calls.
	 */
	private Object unityPlayer = null;

	/**
	 * Told of each requested pause state at once, before the delayed engine call runs.
	 */
	private OnPauseCallback pauseCallback = null;

	/**
	 * Mirror of the engine's pause state, written only inside pauseEngine's delayed runnable, so
	 * it lags a request by up to 100 ms.
	 */
	private boolean paused = false;

	//Fields before unitySocial initialization
	private Bundle initialColorTheme = null;
	/**
	 * Pending values are replayed once in initializeWrapper; after UnitySocial exists, the setters
	 * pass values straight through and these lists are not read again.
	 */
	private List<String> initialTags = new ArrayList<>();
	private List<String> initialFlags = new ArrayList<>();
	/**
	 * -1 means no entry point updates were requested before initialization; any value of 0 or more
	 * is replayed.
	 */
	private int entryPointImageSize = -1;
	private String manifestServer = null;

	/**
	 * True from an open or load selfie message until selfieModeClosed arrives; while true, pause
	 * and resume requests return true without touching the engine.
	 */
	private boolean selfieModeActive = false;
	// The engine's resume for selfie mode clears paused, so the pause to restore is kept here.
	private boolean pausedBeforeSelfieMode = false;

	/**
	 * Bound to the main looper, so the engine calls posted by pauseEngine run on the UI thread.
	 */
	private Handler mainHandler;

	private UnityWrapper()
	{
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The instance is created when SingletonHolder is first loaded, which the JVM does once, so
	 * concurrent first calls get the same object.
	 */
	public static UnityWrapper getInstance()
	{
		return SingletonHolder.instance;
	}

	public void initialize(final String clientId, String eventListenerName, String pushOptionsJSON)
	{
		initializeWrapper(clientId, pushOptionsJSON);
		this.eventListenerName = eventListenerName;
	}

	private void initializeWrapper(String clientId, String pushOptionsJSON)
	{
		// A repeated initialize returns here without re-registering or changing the client id,
		// though initialize still overwrites the listener name.
		if (unitySocial != null)
		{
			Logger.info("Unity wrapper is already initialized...");
			return;
		}

		try
		{
			Class unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			// Static field, read with a null receiver; anything that is not an Activity, null
			// included, aborts before any state is set.
			Object currentActivity = unityPlayerClass.getField("currentActivity").get(null);
			if (!(currentActivity instanceof Activity))
			{
				Logger.error("Failed to find an activity. Aborting.");
				return;
			}


			final Field unityPlayerField = findUnityPlayerField(currentActivity.getClass());
			if (unityPlayerField == null)
			{
				Logger.error("Cannot access mUnityPlayer. Aborting.");
				return;
			}

			unityPlayerField.setAccessible(true);
			unityPlayer = unityPlayerField.get(currentActivity);

			if (!unityPlayerClass.isInstance(unityPlayer))
			{
				Logger.error("Found a mUnityPlayer field but it's not the correct type. Aborting.");
				return;
			}

			try
			{
				// The lookups run in order in one try block, so a missing method leaves it and
				// every later handle null while setup carries on.
				unitySendMessageMethod = unityPlayerClass.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
				windowFocusChangedMethod = unityPlayerClass.getDeclaredMethod("windowFocusChanged", boolean.class);
				resumeMethod = unityPlayerClass.getDeclaredMethod("resume");
				pauseMethod = unityPlayerClass.getDeclaredMethod("pause");
			}
			catch (NoSuchMethodException e)
			{
				Logger.error("Error getting class or method of com.unity3d.player.UnityPlayer, method UnitySendMessage(string, string, string). " + e.getLocalizedMessage());
			}

			Activity activity = (Activity) currentActivity;

			// Focus changes arrive as local broadcasts and are forwarded to
			// UnityPlayer.windowFocusChanged. A failed setup unregisters the receiver, so a retry
			// registers only one.
			BroadcastReceiver focusReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					boolean hasFocus = intent.getBooleanExtra("com.zenbevio.unitysocial.internal.has_window_focus", false);
					setWindowFocus(hasFocus);
				}
			};
			LocalBroadcastManager.getInstance(activity.getApplicationContext())
					.registerReceiver(focusReceiver, new IntentFilter("com.zenbevio.unitysocial.internal.window_focus_changed"));

			unitySocial = UnitySocial.createInstance(activity);
			if (unitySocial == null)
			{
				LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(focusReceiver);
				Logger.error("Failed to create UnitySocial instance.");
				return;
			}

			// Order is listener, then the buffered settings, then initialize and attachToWindow,
			// so stored settings reach UnitySocial before it initializes.
			unitySocial.setListener(new Listener());

			//Apply initial color theme
			if(initialColorTheme != null)
			{
				Logger.debug("mInitialColorTheme: %s", initialColorTheme);
				unitySocial.setColorTheme(initialColorTheme);
			}

			//Apply initial tags
			if(!initialTags.isEmpty())
			{
				unitySocial.addTags(initialTags.toArray(new String[0]));
			}

			//Turn on entry point updates
			if(entryPointImageSize >= 0)
			{
				unitySocial.enableEntryPointUpdates(entryPointImageSize);
			}

			if (manifestServer != null)
			{
				unitySocial.setManifestServer(manifestServer);
			}

			if (!initialFlags.isEmpty())
			{
				unitySocial.setFlags(initialFlags.toArray(new String[0]));
			}

			// Null or malformed JSON gives null options, which are passed on unchanged.
			PushNotificationOptions pushOptions = parsePushNotificationOptions(pushOptionsJSON);
			unitySocial.initialize(activity, clientId, pushOptions);
			unitySocial.attachToWindow();
		}
		catch (ClassNotFoundException e)
		{
			Logger.error("Something went wrong while accessing unity player");
		}
		catch (NoSuchFieldException e)
		{
			Logger.error("Something went wrong while accessing currentActivity field");
		}
		catch (IllegalAccessException e)
		{
			Logger.error("Something went wrong while accessing unity activity");
		}
	}

	public boolean isInitialized()
	{
		return unitySocial != null;
	}

	/**
	 * Walks from the activity class up toward Object and returns the first declared mUnityPlayer,
	 * so a subclass still finds the inherited private field; returns null when no class has one.
	 */
	private static Field findUnityPlayerField(Class<?> clazz) throws ClassNotFoundException
	{
		while (clazz != null && clazz != Object.class)
		{
			try
			{
				return clazz.getDeclaredField("mUnityPlayer");
			}
			catch (NoSuchFieldException e)
			{
				clazz = clazz.getSuperclass();
			}
		}

		return null;
	}

	/**
	 * Expects an object with string members backend and senderId; null input returns null, and a
	 * missing member or malformed text logs and returns null.
	 */
	private PushNotificationOptions parsePushNotificationOptions(String optionsJSON)
	{
		if(optionsJSON != null)
		{
			try
			{
				JSONObject options = new JSONObject(optionsJSON);
				PushNotificationOptions.Builder builder = PushNotificationOptions.builder();
				builder.setBackend(options.getString("backend"));
				builder.setSenderId(options.getString("senderId"));

				return builder.build();
			}
			catch (JSONException e)
			{
				Logger.error("Error parsing push notification options.");
			}
		}

		return null;
	}

	public void showNotifications()
	{
		unitySocial.showNotifications();
	}

	public void hideNotifications()
	{
		unitySocial.hideNotifications();
	}

	public void entryPointClicked(String clickMetaData)
	{
		unitySocial.entryPointClicked(clickMetaData);
	}

	/**
	 * Before initialization the size is stored for replay, and only the latest size is kept.
	 */
	public void enableEntryPointUpdatesWithImageSize(int imageSizeInPixels)
	{
		if (unitySocial != null)
		{
			unitySocial.enableEntryPointUpdates(imageSizeInPixels);
		}
		else
		{
			entryPointImageSize = imageSizeInPixels;
		}
	}

	public void disableEntryPointUpdates()
	{
		unitySocial.disableEntryPointUpdates();
	}

	/**
	 * Null before initialization; otherwise the state map serialized as a JSON object string.
	 */
	public String getEntryPointState()
	{
		if (unitySocial == null)
		{
			return null;
		}

		Map<String, Object> state = unitySocial.getEntryPointState();
		JSONObject json = new JSONObject(state);
		return json.toString();
	}

	public void setManifestServer(String manifestServer)
	{
		if (unitySocial != null)
		{
			unitySocial.setManifestServer(manifestServer);
		}
		else
		{
			this.manifestServer = manifestServer;
		}
	}

	/**
	 * A parse failure logs and leaves both the current and the pending theme unchanged; only the
	 * latest theme set before initialization is kept.
	 */
	public void setColorTheme(String json)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			Bundle theme = BundleConverter.fromJSON(jsonObject);
			if (unitySocial != null)
			{
				unitySocial.setColorTheme(theme);
			}
			else
			{
				initialColorTheme = theme;
			}
			Logger.debug("Setting color theme json: %s", jsonObject.toString());
		}
		catch (JSONException e)
		{
			Logger.error("Error setting color theme: %s", e.getMessage());
		}
	}

	public boolean isReady()
	{
		return unitySocial.isReady();
	}

	public boolean isSupported()
	{
		// The short-circuit keeps UnitySocial from being called before it exists, so this is false
		// until initialization succeeds.
		return isInitialized() && unitySocial.isSupported();
	}

	public void startSession()
	{
		unitySocial.startSession();
	}

	public void endSession(String scoreJSON)
	{
		try
		{
			JSONObject json = new JSONObject(scoreJSON);
			Bundle score = BundleConverter.fromJSON(json);

			unitySocial.endSession(score);
		}
		catch (JSONException e)
		{
			Logger.error("Error parsing endSession data");
		}
	}

	/**
	 * Takes a JSON array of strings, and any parse error aborts before a tag is applied; tags
	 * added before initialization pile up, duplicates included, and are replayed in one addTags
	 * call.
	 */
	public void addTags(String tagsJSON)
	{
		try
		{
			JSONArray tagsArray = new JSONArray(tagsJSON);
			String[] tags = new String[tagsArray.length()];
			for (int i = 0; i < tagsArray.length(); i++)
			{
				tags[i] = tagsArray.getString(i);
			}

			if (unitySocial != null)
			{
				unitySocial.addTags(tags);
			}
			else
			{
				Collections.addAll(initialTags, tags);
			}
		}
		catch (JSONException e)
		{
			Logger.error("Error parsing add tags data");
		}
	}

	public void removeTags(String tagsJSON)
	{
		try
		{
			JSONArray tagsArray = new JSONArray(tagsJSON);
			String[] tags = new String[tagsArray.length()];
			for (int i = 0; i < tagsArray.length(); i++)
			{
				tags[i] = tagsArray.getString(i);
			}

			if (unitySocial != null)
			{
				unitySocial.removeTags(tags);
			}
			else
			{
				for (String tag : tags)
				{
					// List.remove drops only the first match, so a tag added twice before
					// initialization stays once after one removal.
					initialTags.remove(tag);
				}
			}
		}
		catch (JSONException e)
		{
			Logger.error("Error parsing remove tags data");
		}
	}

	public void setFlags(String flagsJSON)
	{
		try
		{
			JSONArray flagsArray = new JSONArray(flagsJSON);
			String[] flags= new String[flagsArray.length()];
			for (int i = 0; i < flagsArray.length(); i++)
			{
				flags[i] = flagsArray.getString(i);
			}

			if (unitySocial != null)
			{
				unitySocial.setFlags(flags);
			}
			else
			{
				// Flags set before initialization are appended and replayed together; afterwards
				// each call forwards only its own array.
				Collections.addAll(initialFlags, flags);
			}
		}
		catch (JSONException e)
		{
			Logger.error("Error parsing feature flags data");
		}
	}

	@Keep
	public interface OnPauseCallback
	{
		void onPauseStateChanged(boolean paused);
	}

	@Keep
	private class Listener extends UnitySocial.Listener
	{
		@Override
		public void initialized(boolean supported)
		{
			Map<String, Boolean> dict = new HashMap<>();
			dict.put("isSupported", supported);
			JSONObject json = new JSONObject(dict);
			sendUnityMessage(eventListenerName, "UnitySocialInitialized", json.toString());
		}

		@Keep
		private void unitySendMessage(String methodName, String args)
		{
			// Both selfie messages resume a paused engine first, and pausedBeforeSelfieMode
			// records this so selfieModeClosed can pause it again.
			if ("UnitySocialOpenSelfieMode".equals(methodName) || "UnitySocialLoadSelfieEffect".equals(methodName))
			{
				if (paused)
				{
					pausedBeforeSelfieMode = true;
					//We need to resume unity before opening selfie mode
					setWindowFocus(true);
					pauseEngine(false);
				}
				selfieModeActive = true;
			}

			if(eventListenerName != null)
			{
				sendUnityMessage(eventListenerName, methodName, args);
			}
		}

		/**
		 * Because paused changes only after the 100 ms delay, two requests in that window both
		 * schedule a pause, and the second replaces the first.
		 */
		@BridgeHandler(eventName = "CoreGameShouldPause")
		public boolean gameShouldPause()
		{
			// With selfie mode active the request is absorbed. Otherwise a running engine is
			// paused.
			if (selfieModeActive)
			{
				return true;
			}

			if (!paused)
			{
				pauseEngine(true);
				return true;
			}
			return false;
		}

		/**
		 * Outside selfie mode a resume is always scheduled, even if the engine is already running,
		 * and false is returned.
		 */
		@BridgeHandler(eventName = "CoreGameShouldResume")
		public boolean gameShouldResume()
		{
			if (selfieModeActive)
			{
				return true;
			}

			pauseEngine(false);
			return false;
		}
	}

	@Keep
	private void pauseEngine(final boolean paused)
	{
		if (pauseCallback != null)
		{
			pauseCallback.onPauseStateChanged(paused);
		}

		// Clears all pending work on this handler, so only the latest request within 100 ms runs;
		// a pause followed 50 ms later by a resume leaves only the resume.
		mainHandler.removeCallbacksAndMessages(null);
		mainHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				final Method method = paused ? pauseMethod : resumeMethod;

				UnityWrapper.this.paused = paused;

				try
				{
					// Focus is set opposite to paused before pause or resume runs: pausing drops
					// focus, resuming restores it.
					windowFocusChangedMethod.invoke(unityPlayer, !paused);
					method.invoke(unityPlayer);
				}
				catch (IllegalAccessException e)
				{
					Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
				}
				catch (InvocationTargetException e)
				{
					Logger.error("Error calling %s: %s", method.getName(), e.getMessage());
				}
			}
		}, 100);
	}

	@Keep
	private void unityMessageReceived(String method, String args)
	{
		// Closing selfie mode restores a pause that opening had undone; the flag is cleared first,
		// so a second close does not pause again.
		if ("selfieModeClosed".equals(method))
		{
			if (pausedBeforeSelfieMode)
			{
				//Pause back Unity if it was paused before Selfie mode
				pausedBeforeSelfieMode = false;
				setWindowFocus(false);
				pauseEngine(true);
			}

			selfieModeActive = false;
		}

		try
		{
			// Looked up on UnitySocial's runtime class at each call and made accessible; every
			// message, selfieModeClosed included, is forwarded.
			Method messageReceivedMethod = unitySocial.getClass().getDeclaredMethod("unityMessageReceived", String.class, String.class);
			messageReceivedMethod.setAccessible(true);
			messageReceivedMethod.invoke(unitySocial, method, args);
		}
		catch (NoSuchMethodException e)
		{
			Logger.error("Error finding method unityMessageReceived");
		}
		catch (InvocationTargetException e)
		{
			Logger.error("Error invoking unityMessageReceived");
		}
		catch (IllegalAccessException e)
		{
			Logger.error("Error accessing unityMessageReceived");
		}
	}

	@Keep
	private void setPauseCallback(OnPauseCallback callback)
	{
		pauseCallback = callback;
	}

	/**
	 * Changes focus only, without pause or resume; used by the focus broadcast and around selfie
	 * mode.
	 */
	private void setWindowFocus(boolean hasFocus)
	{
		try
		{
			windowFocusChangedMethod.invoke(unityPlayer, hasFocus);
		}
		catch (IllegalAccessException e)
		{
			Logger.error("Error accessing UnityPlayer.windowFocusChanged. %s", e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			Logger.error("Error calling UnityPlayer.windowFocusChanged. %s", e.getMessage());
		}
	}

	private void sendUnityMessage(String objectName, String method, String params)
	{
		// Null params become an empty string, so the engine call always receives a string.
		if (params == null)
		{
			params = "";
		}

		if (unitySendMessageMethod == null)
		{
			Logger.error("UnitySendMessageMethod is not found...");
			return;
		}

		try
		{
			unitySendMessageMethod.invoke(null, objectName, method, params);
		}
		catch (InvocationTargetException e)
		{
			Logger.error("Error invoking UnitySendMessage");
		}
		catch (IllegalAccessException e)
		{
			Logger.error("Error accessing UnitySendMessage");
		}
	}

	private static class SingletonHolder
	{
		public static final UnityWrapper instance = new UnityWrapper();
	}
}
