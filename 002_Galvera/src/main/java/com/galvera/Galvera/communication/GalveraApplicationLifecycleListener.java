/*
 * Keeps one static reference to the activity most recently resumed, updated by framework lifecycle
 * callbacks. Only the resume and destroy callbacks act; the others exist for the interface and do
 * nothing.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the application's current activity: the one last resumed, until it is destroyed.
 */
public class GalveraApplicationLifecycleListener implements Application.ActivityLifecycleCallbacks {
	private static Activity currentActivity = null;

	public static Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Starts tracking from the given activity, which is current from now on.
	 */
	public static void register(Activity activity) {
		currentActivity = activity;
		// Each call registers another listener, but all of them write the same static field.
		activity.getApplication().registerActivityLifecycleCallbacks(new GalveraApplicationLifecycleListener());
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		// Clears only when the destroyed activity is still the current one, so a newer resumed
		// activity survives an older one being destroyed.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
