/*
 * Entry point that needs an activity before the rest of the SDK runs. Activity tracking is
 * registered before the expiry check, so it is in place on both paths, while settings and sessions
 * start only for a build that has not expired.
 */
package com.galvera.Galvera;

import android.app.Activity;

import com.galvera.Galvera.communication.GalveraApplicationLifecycleListener;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.GalveraBuild;
import com.galvera.Galvera.data.session.GalveraSessionManager;

/**
 * The SDK's start.
 */
public class Galvera {

	/**
	 * Tracks the activity; an expired build shows its message and starts nothing, otherwise the
	 * settings load and the sessions on disk are read.
	 */
	public static void init(Activity activity) {
		GalveraApplicationLifecycleListener.register(activity);

		if (GalveraBuild.isBuildExpired()) {
			GalveraBuild.showBuildExpirationMessage();
			return;
		}

		GalveraSettings.init();
		GalveraSessionManager.init();
	}
}
