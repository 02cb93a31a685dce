/*
 * Checks both outcomes of Galvera.init. A release-signed build loads server settings, publishes
 * the encoders and creates the sessions folder. A debug-signed build shows an expiry dialog and
 * creates neither the settings folder nor the sessions folder.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.GalveraFileUtils;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GalveraStartTest extends GalveraTestCase {

	@Test
	public void releaseBuildStartsSettingsFromTheServerAndTheSessions() throws Exception {
		Load load = new Load();
		Galvera.init(activity);
		waitFor(() -> load.changedKeys != null);

		// Nothing had been loaded before, so recording-enabled counts as a changed key.
		assertTrue(Arrays.asList(load.changedKeys).contains("recording-enabled"));
		assertTrue(GalveraSettings.recordingEnabled());
		assertEquals("1560", GalveraSettings.getString("build"));
		assertTrue(GalveraNativeBridge.getString("encoder-avc", "").contains("OMX.test.avc"));
		assertTrue(GalveraNativeBridge.getString("encoder-aac", "").contains("OMX.test.aac"));
		assertTrue(new File(GalveraFileUtils.getRecordingSessionsDirectory(), ".nomedia").exists());
	}

	@Test
	public void expiredDebugBuildShowsTheMessageAndStartsNothing() throws Exception {
		sign("debug.cer");
		Galvera.init(activity);
		// Runs the main looper so the dialog, if posted to it, is shown before the check.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("This build has expired, please upgrade", shadowOf(dialog).getMessage());
		// Neither the settings folder nor the sessions folder exists, so nothing was started.
		assertFalse(new File(activity.getFilesDir(), "galvera").exists());
		assertFalse(new File(activity.getExternalCacheDir(), "sessions").exists());
	}
}
