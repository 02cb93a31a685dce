/*
 * Keeps a JSON settings object for the recording SDK, loaded first from a file on the device and
 * then from a server POST, and fires device-load, server-load (with changed keys) or failure
 * callbacks to permanent and one-shot listeners. init runs on a background thread in a fixed
 * order: it reads the failsafe counters, pushes cached native values back into the native bridge,
 * queries codecs unless a local override file exists, registers a key-change listener, loads the
 * device file, and posts the server request to the main looper. Native key values reported through
 * onKeyChanged are collected in memory and written to a cache file. recordingEnabled combines a
 * settings flag, SDK build and OS release checks, and a per-SDK-version failsafe counter kept in
 * its own file.
 */
package com.galvera.Galvera.communication;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvera.Galvera.GalveraUtils;
import com.galvera.Galvera.communication.api.GalveraAPI;
import com.galvera.Galvera.communication.api.IGalveraAPIJSONObjectResponseListener;
import com.galvera.Galvera.data.GalveraBuild;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.device.GalveraDeviceLog;
import com.galvera.Galvera.encoding.GalveraCodecInfo;
import com.galvera.Galvera.properties.GalveraConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except the private constructor, which init uses to create the one
 * key-change listener instance; onKeyChanged writes only to static state.
 */
@SuppressLint("NewApi")
public class GalveraSettings implements GalveraNativeBridge.IGalveraNativeBridgeKeyChangeListener
{
/** @cond DEV */
    public static interface IGalveraSettingsLoadedListener
    {
        /**
         * Receives the names of top-level keys whose values are new or differ from the previous
         * settings object.
         */
        public void onSettingsLoadedFromServer(String[] changedKeys);
        /**
         * Fired only after a device settings file has parsed successfully.
         */
        public void onSettingsLoadedFromDevice();
        /**
         * Fired once server retries are exhausted, that is, after a failure with retryCount above
         * 4.
         */
        public void onSettingsLoadFailed();
    }

    /**
     * Simpler view used by whenReady, where both load sources map to one onSettingsReady callback.
     */
    public static interface IGalveraSettingsReadyListener
    {
        public void onSettingsReady();
        public void onSettingsLoadFailed();
    }
/** @endcond */

    /** @cond PRIVATE */
    private static final boolean BYPASS_BLACKLIST = false;
    /**
     * When true, recordingEnabled skips both the success-file cleanup and the failsafe check.
     */
    private static final boolean BYPASS_FAILSAFE = false;
/** @endcond */

/** @cond DEV */
    private static ArrayList<IGalveraSettingsLoadedListener> listeners = new ArrayList<IGalveraSettingsLoadedListener>();
    /**
     * One-shot listeners: every trigger method notifies them after the permanent ones and then
     * clears the list, so each registration gets one callback.
     */
    private static ArrayList<IGalveraSettingsLoadedListener> onceListeners = new ArrayList<IGalveraSettingsLoadedListener>();
    /**
     * Set true by a successful device parse or a server success; nothing here resets it to false.
     */
    private static boolean ready = false;
    /**
     * Replaced wholesale, never merged, so the getters read whichever object was loaded last.
     */
    private static JSONObject settings = new JSONObject();
    /**
     * Keyed by the SDK version string, with the failsafe counter as the value.
     */
    private static JSONObject failsafe = new JSONObject();
    private static JSONObject success = new JSONObject();
    /**
     * Snapshot of the counter taken during init, so recordingEnabled sees the startup value rather
     * than marks made since (except the reset on an OS release change).
     */
    private static int failsafeMarkCached = 0;
    /**
     * Counts failed server attempts and is never reset here, so a process sends at most six
     * settings requests.
     */
    private static int retryCount = 0;
    /**
     * Holds the init thread while it runs; the thread sets this back to null as its last step.
     */
    private static Thread initThread = null;
    /**
     * Created lazily by onKeyChanged; its contents become cache.json.
     */
    private static HashMap<String, Object> receivedKeyData = null; // HashMap: <String, Object>
/** @endcond */

    /** @cond PRIVATE */
    private GalveraSettings()
    {
        super();
    }

    /**
     * Holds the last settings response, written by persistSettingsToDevice.
     */
    private static String getFilename()
    {
        return GalveraFileUtils.getRecordingSettingsDirectory() + "/settings.json";
    }

    /**
     * Holds the cached native key values from receivedKeyData.
     */
    private static String getCacheFilename()
    {
        return GalveraFileUtils.getRecordingSettingsDirectory() + "/cache.json";
    }

    /**
     * Holds the failsafe counters as JSON.
     */
    private static String getFailsafeFilename()
    {
        return GalveraFileUtils.getRecordingSettingsDirectory() + "/failsafe.json";
    }

    /**
     * Holds a short SDK_INT marker; recordingEnabled checks only whether this file exists, never
     * its content.
     */
    private static String getSuccessRecordingFilename()
    {
        return GalveraFileUtils.getRecordingSettingsDirectory() + "/success.json";
    }

    /**
     * The presence of settings.json.disable in the external public cache directory makes init skip
     * the codec query.
     */
    public static boolean hasLocalOverride()
    {
        String localOverrideFile = GalveraFileUtils.getExternalPublicApplicationCacheDirectory() + "/settings.json.disable";
        return GalveraFileUtils.fileExists(localOverrideFile);
    }
    /** @endcond */

/** @cond DEV */
    public static boolean hasCachedData()
    {
        return GalveraFileUtils.fileExists(getCacheFilename());
    }

    /**
     * Keys copied between the native bridge and the cache file, and also posted to the server.
     */
    private static String[] nativeStoreKeys = new String[] {
        "package_name",
        "GL_VENDOR",
        "GL_VERSION",
        "GL_EXTENSIONS",
        "EGL_VENDOR",
        "EGL_VERSION",
        "EGL_CLIENT_APIS",
        "EGL_EXTENSIONS",
    };

    /**
     * Linear scan for an exact match; a null key returns false because equals(null) is false.
     */
    public static boolean hasRequiredKeyForCache(String key)
    {
        for (String nativeKey : nativeStoreKeys)
        {
            if (nativeKey != null && nativeKey.equals(key))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Called by the native bridge for each key change; it may reset the failsafe counter, refresh
     * package_name and store cacheable values.
     */
    @Override
    public void onKeyChanged(String key, Object objRef)
    {
        // The map is created on the first key change, so writeCachedData always sees a non-null
        // map when called from here.
        if (GalveraSettings.receivedKeyData == null)
        {
            GalveraSettings.receivedKeyData = new HashMap<String, Object>();
        }

        if (key != null)
        {
            // A failsafe key needs a non-null Boolean objRef; true resets the counter to 0 through
            // failsafeMark(0).
            if (key.equals("failsafe"))
            {
                Boolean status = (Boolean) objRef;
                if (status.booleanValue())
                {
                    GalveraSettings.failsafeMark(0);
                }
            }
        }

        // Add key data to cache
        if (hasRequiredKeyForCache("package_name"))
        {
            // Whenever the incoming key is not yet in the map, package_name is re-read from the
            // native store and kept only if it is non-empty.
            if (GalveraSettings.receivedKeyData != null && !receivedKeyData.containsKey(key))
            {
                String value = GalveraNativeBridge.getString("package_name", ""); // Retrieve stored value from Native store
                if (value != null && value.length() > 0)
                {
                    GalveraSettings.receivedKeyData.put("package_name", value);
                } else
                {
                    GalveraDeviceLog.debug("Key did not exist yet");
                }
            }
        }

        // Cacheable values are stored as given; only an EGL_EXTENSIONS change forces a cache
        // rewrite, so a GL_VENDOR change arriving after it stays in memory until the next
        // EGL_EXTENSIONS change.
        if (key != null && hasRequiredKeyForCache(key))
        {
            if (GalveraSettings.receivedKeyData != null)
            {
                GalveraSettings.receivedKeyData.put(key, objRef);

                if (key.equals("EGL_EXTENSIONS"))
                {
                    GalveraSettings.writeCachedData(true);
                }
            }
        }
    }

    /**
     * Writes only when no cache file exists or a rewrite is forced; an empty map still produces
     * the two-character text {} and is written.
     */
    private static void writeCachedData(boolean forceRewrite)
    {
        if (!hasCachedData() || forceRewrite)
        {
            JSONObject data = null;
            try
            {
                // A failure to build the JSON is only logged, and no file is written.
                data = new JSONObject(GalveraSettings.receivedKeyData);
            } catch (Exception e)
            {
                GalveraDeviceLog.debug("Error creating cache JSON");
            }

            if (data != null)
            {
                String dataStr = data.toString();
                if (dataStr != null && dataStr.length() > 0)
                {
                    GalveraFileUtils.writeFile(GalveraSettings.getCacheFilename(), dataStr);
                }
            }
        }
    }

    /**
     * Pushes cached values back into the native bridge so they are present before native code
     * reports them again; only nativeStoreKeys entries are copied, and an unreadable file is
     * logged and ignored.
     */
    public static void readCachedData()
    {
        if (GalveraSettings.hasCachedData())
        {
            JSONObject data = null;
            
            try
            {
                data = new JSONObject(GalveraFileUtils.readFile(GalveraSettings.getCacheFilename(), false));
            } catch (Exception e)
            {
                GalveraDeviceLog.debug("Error forming JSON from cached data");
            }

            if (data != null)
            {
                for (String key : GalveraSettings.nativeStoreKeys)
                {
                    if (data.has(key))
                    {
                        try
                        {
                            // The try sits around each key, so one bad value does not stop the
                            // rest from being copied.
                            GalveraNativeBridge.setObject(key, data.get(key));
                        } catch (Exception e)
                        {
                            GalveraDeviceLog.debug("Error reading key: " + key);
                        }
                    }
                }
            }
        }
    }
/** @endcond */

    private static String getUrl()
    {
        // The API base URL from GalveraConstants followed by android/settings.
        return GalveraConstants.getKey("kGalveraAPIURLKey") + "android/settings";
    }

/** @cond */
    private static void persistSettingsToDevice()
    {
        // Overwrites the file with the whole current settings object.
        GalveraFileUtils.writeFile(GalveraSettings.getFilename(), settings.toString());
    }

    private static void persistFailsafeToDevice()
    {
        GalveraFileUtils.writeFile(GalveraSettings.getFailsafeFilename(), failsafe.toString());
    }

    public static void persistSuccessToDevice()
    {
        // Writes only the SDK level text; readers care whether the file exists.
        GalveraFileUtils.writeFile(GalveraSettings.getSuccessRecordingFilename(), "SDK_INT:" + Integer.toString(android.os.Build.VERSION.SDK_INT));
    }
/** @endcond */

    private static void showServerDebugResponse(JSONObject jsonObj)
    {
        // Logs each line of the optional debug string under the tag GalveraServer; a missing key
        // leaves the text empty, so nothing is logged.
        if (jsonObj != null)
        {
            String debug = "";
            try
            {
                debug = jsonObj.getString("debug");
            } catch (JSONException e) { }

            if (debug.length() >= 1)
            {
                String[] lines = debug.split("\\n");
                for (String s : lines)
                {
                    Log.d("GalveraServer", s);
                }
            }
        }
    }

    /**
     * Builds the POST body from Build fields keyed by system property names, plus the SDK build,
     * signing status and blacklist flag, then adds encoder arrays and native keys taken from the
     * native bridge map.
     */
    private static JSONObject getDataToPost()
    {
        Map<String,Object> newMap = new HashMap<String,Object>();
        newMap.put("debug", true);
        newMap.put("ro.bootloader", android.os.Build.BOOTLOADER);
        newMap.put("ro.build.date.utc", android.os.Build.TIME);
        newMap.put("ro.build.display.id", android.os.Build.DISPLAY);
        newMap.put("ro.build.fingerprint", android.os.Build.FINGERPRINT);
        newMap.put("ro.build.host", android.os.Build.HOST);
        newMap.put("ro.build.id", android.os.Build.ID);
        newMap.put("ro.build.tags", android.os.Build.TAGS);
        newMap.put("ro.build.type", android.os.Build.TYPE);
        newMap.put("ro.build.user", android.os.Build.USER);
        newMap.put("ro.build.version.codename", android.os.Build.VERSION.CODENAME);
        newMap.put("ro.build.version.incremental", android.os.Build.VERSION.INCREMENTAL);
        newMap.put("ro.build.version.release", android.os.Build.VERSION.RELEASE);
        newMap.put("ro.build.version.sdk", android.os.Build.VERSION.SDK_INT);
        newMap.put("ro.hardware", android.os.Build.HARDWARE);
        newMap.put("ro.product.board", android.os.Build.BOARD);
        newMap.put("ro.product.brand", android.os.Build.BRAND);
        newMap.put("ro.product.cpu.abi", android.os.Build.CPU_ABI);
        newMap.put("ro.product.cpu.abi2", android.os.Build.CPU_ABI2);
        newMap.put("ro.product.device", android.os.Build.DEVICE);
        newMap.put("ro.product.manufacturer", android.os.Build.MANUFACTURER);
        newMap.put("ro.product.model", android.os.Build.MODEL);
        newMap.put("ro.product.name", android.os.Build.PRODUCT);
        newMap.put("build", GalveraBuild.GALVERA_SDK_VERSION);
        newMap.put("signed", GalveraBuild.isCurrentApplicationSigned());
        newMap.put("bypassBlacklist", BYPASS_BLACKLIST);

        GalveraDeviceLog.debug("SIGNED: " + GalveraBuild.isCurrentApplicationSigned());

        // HashMap to JSON
        JSONObject obj = GalveraUtils.toJSON(newMap);

        // Add special JSON Array based data to root JSON
        Map<String, Object> nativeStoreMap = GalveraNativeBridge.getMap();

        // Encoder values are expected in the native map as JSON array text and are parsed into
        // real arrays; a parse failure silently drops that key.
        for (String key : new String[] {
            "encoder-avc",
            "encoder-mpeg4",
            "encoder-aac",
        })
        {
            try
            {
                if (nativeStoreMap.containsKey(key))
                {
                    obj.put(key, new JSONArray((String) nativeStoreMap.get(key)));
                } else
                {
                    GalveraDeviceLog.debug("Data not ready for key: " + key);
                }
            } catch (JSONException e1) { }
        }

        // Add common key data to root JSON
        for (String key : GalveraSettings.nativeStoreKeys)
        {
            // Absent keys are only logged and left out, so a request sent before native code
            // reports GL or EGL data lacks those fields.
            try
            {
                if (nativeStoreMap.containsKey(key))
                {
                    obj.put(key, GalveraUtils.toJSON(nativeStoreMap.get(key)));
                } else
                {
                    GalveraDeviceLog.debug("Data not ready for key: " + key);
                }
            } catch (JSONException e1) { }
        }

        // Logs the full request body before it is returned.
        GalveraDeviceLog.debug("DATA_SENT:  " + obj.toString());

        return obj;
    }
    /** @endcond */

    /** @cond PRIVATE */
    private static void loadSettingsFromServer()
    {
        // Building and sending the request happen on the main looper, whether this is called from
        // the init thread or a retry timer thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                JSONObject data = GalveraSettings.getDataToPost();
                GalveraAPI.request(GalveraAPI.GalveraAPIRequestMethod.POST, GalveraSettings.getUrl(), data, new IGalveraAPIJSONObjectResponseListener()
                {
                    @Override
                    public void onAPIRequestSuccess(JSONObject input) {
                        
                        // Set before the comparison, so any whenReady call from here on fires at
                        // once.
                        GalveraSettings.ready = true;

                        ArrayList<String> changedKeysList = new ArrayList<String>();

                        // Each response key is compared with the previous settings: objects
                        // through compareJSON, arrays by their text, other values by equals, and
                        // keys absent before count as changed. For example, old {a:1,b:[1]} and
                        // new {a:2,b:[1],c:true} give a and c. Keys dropped by the server are not
                        // reported.
                        Iterator<?> keysIterator = input.keys();
                        while(keysIterator.hasNext())
                        {
                            String key = (String) keysIterator.next();

                            try {
                                boolean eq = false;
                                if (settings.has(key) && settings.get(key) instanceof JSONObject && input.get(key) instanceof JSONObject) {
                                    eq = GalveraUtils.compareJSON((JSONObject) settings.get(key), (JSONObject) input.get(key));
                                } else if (settings.has(key) && settings.get(key) instanceof JSONArray && input.get(key) instanceof JSONArray) {
                                    eq = settings.get(key).toString().equals(input.get(key).toString());
                                } else if (settings.has(key)) {
                                    eq = settings.get(key).equals(input.get(key));
                                }

                                if (settings == null || !settings.has(key) || !eq) {
                                    changedKeysList.add(key);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The response replaces the settings, its debug text is logged and it is
                        // saved to disk before listeners learn the changed keys.
                        GalveraSettings.settings = input;
                        showServerDebugResponse(settings);
                        persistSettingsToDevice();

                        String[] changedKeys = changedKeysList.toArray(new String[changedKeysList.size()]);

                        GalveraSettings.triggerOnSettingsLoadedFromServer(changedKeys);
                    }

                    @Override
                    public void onAPIRequestProgressed(long progress)
                    {
                    }

                    @Override
                    public void onAPIRequestFailure(Exception exception)
                    {
                        // Failures with retryCount 0 to 4 each schedule a retry 5000 ms later; the
                        // failure at retryCount 5 gives up, after six requests in all.
                        if (GalveraSettings.retryCount > 4) {
                            GalveraDeviceLog.info("Giving up loading settings after " + GalveraSettings.retryCount + " tries");
                            triggerOnSettingsLoadFailed();
                        } else
                        {
                            GalveraSettings.retryCount++;
                            GalveraDeviceLog.info("Failed to load settings from server, retry in 5 seconds");
                            // A new Timer is made for each retry and cancelled by its own task, so
                            // no timer thread is left running.
                            final Timer timer = new Timer();
                            // The TimerTask runs on the timer's own thread, which the task then
                            // ends. loadSettingsFromServer posts back to the main looper before it
                            // builds and sends the request.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    GalveraSettings.loadSettingsFromServer();
                                }
                            }, 5000);
                        }
                    }
                });
            }
        });  
    }

    /**
     * A stale file is first removed using the threshold of 5, so it counts as absent. A missing
     * file or a parse failure leaves settings and ready unchanged and fires no listener.
     */
    private static void loadSettingsFromDevice()
    {
        String settingsFile = GalveraSettings.getFilename();
        GalveraFileUtils.removeFileIfOlderThan(settingsFile, 5);
        String data = GalveraFileUtils.readFile(settingsFile, true);
        if (data != null)
        {
            try
            {
                GalveraSettings.settings = new JSONObject(data);
                GalveraSettings.ready = true;
                showServerDebugResponse(settings);
                // Fired on the main thread, as the server load is, so the listener lists are not
                // changed there while they are read.
                GalveraConstants.getHandlerForMainThread().post(new Runnable()
                {
                    public void run()
                    {
                        triggerOnSettingsLoadedFromDevice();
                    }
                });
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing or unreadable file leaves failsafe as it was (empty at startup), so the counter
     * then reads as 0.
     */
    private static void loadFailsafeFromDevice()
    {
        String data = GalveraFileUtils.readFile(GalveraSettings.getFailsafeFilename(), true);
        if (data != null)
        {
            try
            {
                failsafe = new JSONObject(data);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Permanent listeners are called before one-shot ones; callbacks must not add or remove
     * listeners, since both lists are iterated directly.
     */
    private static void triggerOnSettingsLoadedFromDevice()
    {
        for (IGalveraSettingsLoadedListener listener : listeners)
        {
            listener.onSettingsLoadedFromDevice();
        }

        for (IGalveraSettingsLoadedListener listener : onceListeners)
        {
            listener.onSettingsLoadedFromDevice();
        }

        onceListeners.clear();
    }

    /**
     * Same order and clearing as the device trigger, passing the changed key names to each
     * listener.
     */
    private static void triggerOnSettingsLoadedFromServer(String[] changedKeys)
    {
        for (IGalveraSettingsLoadedListener listener : listeners)
        {
            listener.onSettingsLoadedFromServer(changedKeys);
        }

        for (IGalveraSettingsLoadedListener listener : onceListeners)
        {
            listener.onSettingsLoadedFromServer(changedKeys);
        }

        onceListeners.clear();
    }

    /**
     * Same order and clearing; one-shot listeners registered after a failure wait for a later load
     * that these methods do not start.
     */
    private static void triggerOnSettingsLoadFailed()
    {
        for (IGalveraSettingsLoadedListener listener : listeners)
        {
            listener.onSettingsLoadFailed();
        }

        for (IGalveraSettingsLoadedListener listener : onceListeners)
        {
            listener.onSettingsLoadFailed();
        }

        onceListeners.clear();
    }
    /** @endcond */
/** @cond DEV */
    public static void init()
    {
        // The order matters: failsafe is read before its snapshot, and the cache fills the native
        // store before the listener is registered. Device settings come before the server request,
        // so cached settings apply while it is pending. The server request is only posted, so the
        // thread ends soon.
        initThread = new Thread(new Runnable() {
            public void run() {

            GalveraDeviceLog.entered();

            // Load failsafe settings from Device
            GalveraSettings.loadFailsafeFromDevice();
            // Snapshot used by recordingEnabled for the rest of the process.
            GalveraSettings.failsafeMarkCached = GalveraSettings.getFailsafeMark();

            // Load any cached Native data from Device
            GalveraSettings.readCachedData();

            // Query Codec properties info from Hardware
            if (!GalveraSettings.hasLocalOverride())
            {
                GalveraCodecInfo.queryCodecs();
            }
            
            // Setup GalveraSettings as key change listener for Native -> Cache
            GalveraNativeBridge.addKeyChangeListener(new GalveraSettings());

            // Load settings from Device
            GalveraSettings.loadSettingsFromDevice();

            // Start chain of events into server to load settings
            GalveraSettings.loadSettingsFromServer();

            // Cleared once init has finished; the server load continues on the main looper.
            initThread = null;
        }
    });

    initThread.start();
    }
/** @endcond */
/** @cond DEV */
    public static void addListener(IGalveraSettingsLoadedListener listener)
    {
        GalveraSettings.addListener(listener, false);
    }

    /**
     * With once true, the listener goes to the one-shot list and is dropped after its first
     * notification.
     */
    public static void addListener(IGalveraSettingsLoadedListener listener, boolean once)
    {
        if (!once)
        {
            listeners.add(listener);
        } else
        {
            onceListeners.add(listener);
        }
    }

    /**
     * Removes from both lists; ArrayList.remove drops only the first matching entry.
     */
    public static void removeListener(IGalveraSettingsLoadedListener listener)
    {
        listeners.remove(listener);
        onceListeners.remove(listener);
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * If settings are already ready, the callback runs at once on the caller's thread. Otherwise a
     * one-shot adapter is registered, so if a device load and then a server load both occur, only
     * the first calls onSettingsReady.
     */
    public static void whenReady(final IGalveraSettingsReadyListener listener)
    {
        if (ready)
        {
            listener.onSettingsReady();
        } else
        {
            GalveraSettings.addListener(new IGalveraSettingsLoadedListener()
            {
                public void onSettingsLoadedFromServer(String[] changedKeys) {
                    listener.onSettingsReady();
                }

                public void onSettingsLoadedFromDevice() {
                    listener.onSettingsReady();
                }

                @Override
                public void onSettingsLoadFailed()
                {
                    listener.onSettingsLoadFailed();
                }
            }, true);
        }
    }
/** @endcond */
/** @cond DEV */
    public static boolean getBoolean(String key, boolean defaultValue)
    {
        // Returns the default when the key is missing or cannot be read as a boolean; org.json
        // also accepts the strings "true" and "false".
        if (settings.has(key))
        {
            try
            {
                defaultValue = settings.getBoolean(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * org.json converts a non-string value to its text, so a stored number 5 returns "5"; the
     * default is used only for a missing key or a failed read.
     */
    public static String getString(String key, String defaultValue)
    {
        if (settings.has(key))
        {
            try
            {
                defaultValue = settings.getString(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Numbers and numeric strings are coerced, so 2.9 returns 2; other values print the exception
     * and return the default.
     */
    public static int getInt(String key, int defaultValue)
    {
        if (settings.has(key))
        {
            try
            {
                defaultValue = settings.getInt(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Returns the default when the key is missing or is not a JSON object.
     */
    public static JSONObject getJSONObject(String key, JSONObject defaultValue)
    {
        if (settings.has(key))
        {
            try
            {
                defaultValue = settings.getJSONObject(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * These overloads default to false, null, 0 and null.
     */
    public static boolean getBoolean(String key)
    {
        return getBoolean(key, false);
    }

    public static String getString(String key)
    {
        return getString(key, null);
    }

    public static int getInt(String key)
    {
        return getInt(key, 0);
    }

    public static JSONObject getJSONObject(String key)
    {
        return getJSONObject(key, null);
    }

    /**
     * Recording needs recording-enabled true; a missing key counts as false. Each later check runs
     * only while ret is still true. Settings without build or release keys fall back to the
     * current values and so pass those checks.
     */
    public static boolean recordingEnabled()
    {
        boolean ret = true;

        if (!getBoolean("recording-enabled")) {
            ret = false;
        }

        int build = Integer.parseInt(GalveraBuild.GALVERA_SDK_VERSION);
        int oldBuild = GalveraSettings.getInt("build", build);
        // A build mismatch disables recording and deletes the success marker, and it also hides a
        // release change, so the counter is then not reset.
        if (ret == true && oldBuild != build) {
            GalveraDeviceLog.info("SDK version changed (" + oldBuild + "/" + build + "), ignoring cached settings");

            if (GalveraFileUtils.fileExists(GalveraSettings.getSuccessRecordingFilename()))
            {
                GalveraFileUtils.removeFile(GalveraSettings.getSuccessRecordingFilename());
            }

            ret = false;
        }

        String release = android.os.Build.VERSION.RELEASE;
        String oldRelease = GalveraSettings.getString("ro.build.version.release", release);
        // An OS release change resets the counter both on disk and in the snapshot.
        if (ret == true && !oldRelease.equals(release))
        {
            GalveraDeviceLog.info("Android OS upgraded (" + oldRelease + "/" + release + "), ignoring cached settings");
            ret = false;
            GalveraSettings.failsafeMark(0);
            GalveraSettings.failsafeMarkCached = 0;
        }

        int failsafe = GalveraSettings.failsafeMarkCached;
        if (!BYPASS_FAILSAFE)
        {
            if (!oldRelease.equals(release) && GalveraFileUtils.fileExists(GalveraSettings.getSuccessRecordingFilename()))
            {
                GalveraFileUtils.removeFile(GalveraSettings.getSuccessRecordingFilename());
            }

            // On the same release, with no success marker and a counter of 1 or more, recording is
            // disabled; once persistSuccessToDevice writes the marker, the counter no longer
            // blocks recording.
            if (oldRelease.equals(release) && !GalveraFileUtils.fileExists(GalveraSettings.getSuccessRecordingFilename()) && ret == true && failsafe >= 1)
            {
                GalveraDeviceLog.info("Galvera failsafe mode enabled, limited functionality enabled to avoid potential crashes");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Reads from the failsafe object and returns the default for a missing key or a failed read.
     */
    public static int getIntFailsafe(String key, int defaultValue)
    {
        if (failsafe.has(key))
        {
            try
            {
                defaultValue = failsafe.getInt(key);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    public static int getFailsafeMark()
    {
        // The counter is kept per SDK version string, so a new version starts at 0.
        return GalveraSettings.getIntFailsafe(GalveraBuild.GALVERA_SDK_VERSION, 0);
    }

    /**
     * A mod of 0 resets the counter and any other value is added: from 2, a mod of 1 gives 3 and a
     * mod of -1 gives 1. The result is written to disk at once, and any exception is only logged.
     */
    public static void failsafeMark(int mod)
    {
        try
        {
            String key = GalveraBuild.GALVERA_SDK_VERSION;
            int value = GalveraSettings.getIntFailsafe(key, 0);
            if (mod == 0)
            {
                value = mod;
            } else
            {
                value = value+mod;
            }
            
            try
            {
                GalveraSettings.failsafe.put(key, value);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            GalveraSettings.persistFailsafeToDevice();

        } catch (Exception e) {
            GalveraDeviceLog.debug("Failsafe exception");
        }
    }
/** @endcond */
}
