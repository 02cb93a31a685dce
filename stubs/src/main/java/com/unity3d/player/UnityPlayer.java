/*
 * Stand-in for the game engine's player view (the engine itself is not part of this program).
 * It shows one plain solid view and logs each call it receives under the tag "UnityPlayer", so
 * that what the engine would hear can be read back.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Unlike Unity's player, which runs the engine in this view, every call here, UnitySendMessage
 * included, only writes a log line.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setBackgroundColor(Color.rgb(32, 48, 96));
        Log.i(TAG, "created");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void quit() {
        Log.i(TAG, "quit");
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}
