/*
 * Stand-in for the social SDK's core, its overlay and its server (not part of this program).
 * It keeps and logs (tag "UnitySocial") what it is told, reports initialized on the main thread
 * after initialize returns, and, as the overlay would, fires @BridgeHandler events on its
 * listener and sends messages through the listener's unitySendMessage.
 */
package com.zenbevio.unitysocial;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class UnitySocial {
    private static final String TAG = "UnitySocial";

    public abstract static class Listener {
        public void initialized(boolean supported) {
        }
    }

    private static UnitySocial instance;

    private final Set<String> tags = new LinkedHashSet<>();
    private Listener listener;
    private boolean initialized;
    private boolean ready;
    private boolean notificationsVisible;
    private boolean sessionActive;
    private int entryPointImageSize = -1;

    private UnitySocial() {
    }

    public static UnitySocial createInstance(Activity activity) {
        Log.i(TAG, "createInstance " + activity.getClass().getSimpleName());
        instance = new UnitySocial();
        return instance;
    }

    /** The overlay's handle on the core that the game created last. */
    public static UnitySocial getInstance() {
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setColorTheme(Bundle theme) {
        Log.i(TAG, "setColorTheme " + theme);
    }

    public void addTags(String[] newTags) {
        tags.addAll(Arrays.asList(newTags));
        Log.i(TAG, "tags " + tags);
    }

    public void removeTags(String[] oldTags) {
        tags.removeAll(Arrays.asList(oldTags));
        Log.i(TAG, "tags " + tags);
    }

    public void setFlags(String[] flags) {
        Log.i(TAG, "setFlags " + Arrays.toString(flags));
    }

    public void enableEntryPointUpdates(int imageSize) {
        entryPointImageSize = imageSize;
        Log.i(TAG, "enableEntryPointUpdates " + imageSize);
    }

    public void disableEntryPointUpdates() {
        entryPointImageSize = -1;
        Log.i(TAG, "disableEntryPointUpdates");
    }

    public void setManifestServer(String server) {
        Log.i(TAG, "setManifestServer " + server);
    }

    // The push options are the project's own type; they are only kept and logged here.
    public void initialize(Activity activity, String clientId, Object pushOptions) {
        initialized = true;
        Log.i(TAG, "initialize " + clientId + " push " + pushOptions);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                if (listener != null) {
                    listener.initialized(isSupported());
                }
            }
        });
    }

    public void attachToWindow() {
        Log.i(TAG, "attachToWindow");
    }

    public void showNotifications() {
        notificationsVisible = true;
        Log.i(TAG, "showNotifications");
    }

    public void hideNotifications() {
        notificationsVisible = false;
        Log.i(TAG, "hideNotifications");
    }

    public void entryPointClicked(String clickMetaData) {
        Log.i(TAG, "entryPointClicked " + clickMetaData);
    }

    public Map<String, Object> getEntryPointState() {
        Map<String, Object> state = new HashMap<>();
        state.put("updatesEnabled", entryPointImageSize >= 0);
        state.put("imageSize", entryPointImageSize);
        state.put("notificationsVisible", notificationsVisible);
        state.put("sessionActive", sessionActive);
        return state;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isSupported() {
        return initialized && Build.VERSION.SDK_INT >= 16;
    }

    public void startSession() {
        sessionActive = true;
        Log.i(TAG, "startSession");
    }

    public void endSession(Bundle score) {
        sessionActive = false;
        Log.i(TAG, "endSession " + score);
    }

    private void unityMessageReceived(String method, String args) {
        Log.i(TAG, "unityMessageReceived " + method + " " + args);
    }

    /** The overlay raises an event: the listener method marked @BridgeHandler(eventName) runs. */
    public boolean fireEvent(String eventName) throws Exception {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                Class<? extends Annotation> type = annotation.annotationType();
                if (type.getSimpleName().equals("BridgeHandler")
                        && eventName.equals(type.getMethod("eventName").invoke(annotation))) {
                    method.setAccessible(true);
                    return (Boolean) method.invoke(listener);
                }
            }
        }
        return false;
    }

    /** The overlay sends a message to the game through the listener. */
    public void sendMessage(String methodName, String args) throws Exception {
        Method method = listener.getClass().getDeclaredMethod("unitySendMessage", String.class, String.class);
        method.setAccessible(true);
        method.invoke(listener, methodName, args);
    }
}
