/*
 * Checks how GalveraSettings loads settings from the server or from files on the device. It covers
 * reporting only the keys that changed, retrying failed requests, the rules that decide
 * recordingEnabled (SDK build, OS release, failsafe mark, success file), counting failsafe marks,
 * and caching selected native-store keys. Most tests start offline with hand-written device files
 * through startWithDeviceFiles.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Looper;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.GalveraFileUtils;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class GalveraSettingsTest extends GalveraTestCase {

	/**
	 * Settings JSON with recording enabled, an SDK build and an OS release value, the three inputs
	 * recordingEnabled checks.
	 */
	private static String settings(String build, String release) {
		return "{\"recording-enabled\":true,\"build\":\"" + build + "\",\"ro.build.version.release\":\"" + release + "\"}";
	}

	@Test
	public void aSecondLoadReportsOnlyTheKeysThatChanged() throws Exception {
		Load first = new Load();
		Galvera.init(activity);
		waitFor(() -> first.changedKeys != null);
		assertTrue(GalveraFileUtils.readFile(GalveraFileUtils.getRecordingSettingsDirectory() + "/settings.json", false)
				.contains("\"recording-enabled\":true"));

		// Changing the OS release the device reports makes the second load differ from the first
		// in exactly that key.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "99");
		Load second = new Load();
		GalveraSettings.init();
		waitFor(() -> second.changedKeys != null);
		// The device-load callback runs on the main looper's thread.
		assertSame(Looper.getMainLooper().getThread(), second.deviceLoadThread);
		assertArrayEquals(new String[] {"ro.build.version.release"}, second.changedKeys);
		assertTrue(GalveraSettings.recordingEnabled());
		// The audio hint comes from the settings the server returned.
		assertEquals(new JSONObject("{\"mime-type\":\"audio/mp4a-latm\",\"name\":\"OMX.test.aac\"}").toString(),
				GalveraSettings.getJSONObject("encoder-audio-hint").toString());
	}

	@Test
	public void aFailedRequestIsRetriedFiveTimesThenReported() throws Exception {
		// The stopped server makes every request fail, and the device settings file holds cut-off
		// JSON, so neither source gives settings.
		server.stop();
		writeDeviceFiles("{\"recording-enabled\":tr", "{}");
		Load load = new Load();
		boolean[] readyFailed = {false};
		GalveraSettings.whenReady(new GalveraSettings.IGalveraSettingsReadyListener() {
			public void onSettingsReady() {
			}

			public void onSettingsLoadFailed() {
				readyFailed[0] = true;
			}
		});
		Galvera.init(activity);
		waitFor(() -> load.failed);
		assertTrue(readyFailed[0]);
		assertFalse(GalveraSettings.isReady());
		int retries = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Galvera")) {
			// Counts the retry messages logged under the SDK's tag; five are expected before the
			// failure is reported.
			retries += item.msg.equals("Failed to load settings from server, retry in 5 seconds") ? 1 : 0;
		}
		assertEquals(5, retries);
	}

	@Test
	public void recordingEnabledFollowsTheBuildOsAndFailsafeRules() throws Exception {
		String release = Build.VERSION.RELEASE;
		// Build 1560 with the device's own release and no failsafe mark, so recording is enabled.
		startWithDeviceFiles(settings("1560", release), "{}");
		String successFile = GalveraFileUtils.getRecordingSettingsDirectory() + "/success.json";
		assertTrue(GalveraSettings.recordingEnabled());

		// A crash mark without a successful recording since: failsafe mode.
		startWithDeviceFiles(settings("1560", release), "{\"1560\":1}");
		assertFalse(GalveraSettings.recordingEnabled());
		// Recording a success lifts failsafe mode even though the mark is still stored.
		GalveraSettings.persistSuccessToDevice();
		assertTrue(GalveraSettings.recordingEnabled());

		// Settings of another SDK build are ignored and the success is forgotten.
		startWithDeviceFiles(settings("1550", release), "{}");
		assertFalse(GalveraSettings.recordingEnabled());
		// The success file is deleted when the build does not match.
		assertFalse(GalveraFileUtils.fileExists(successFile));

		// After an OS upgrade the old mark is cleared.
		startWithDeviceFiles(settings("1560", "1.0"), "{\"1560\":3}");
		assertEquals(3, GalveraSettings.getFailsafeMark());
		assertFalse(GalveraSettings.recordingEnabled());
		assertEquals(0, GalveraSettings.getFailsafeMark());

		// Without recording-enabled in the settings, recording stays off.
		startWithDeviceFiles("{\"build\":\"1560\"}", "{}");
		assertFalse(GalveraSettings.recordingEnabled());
	}

	@Test
	public void failsafeMarkCountsResetsAndPersists() throws Exception {
		startWithDeviceFiles(settings("1560", Build.VERSION.RELEASE), "{}");
		// Marks add up: 1 + 2 gives 3, written to the failsafe file under the build key.
		GalveraSettings.failsafeMark(1);
		GalveraSettings.failsafeMark(2);
		assertEquals(3, GalveraSettings.getFailsafeMark());
		assertEquals("{\"1560\":3}", GalveraFileUtils.readFile(GalveraFileUtils.getRecordingSettingsDirectory() + "/failsafe.json", false));
		// With the native failsafe flag false the count of 3 is reported; with it true,
		// getFailsafeMark reports 0.
		GalveraNativeBridge.setBoolean("failsafe", false);
		assertEquals(3, GalveraSettings.getFailsafeMark());
		GalveraNativeBridge.setBoolean("failsafe", true);
		assertEquals(0, GalveraSettings.getFailsafeMark());
	}

	@Test
	public void nativeStoreKeysAreCachedWhenEglExtensionsArriveAndReadBack() throws Exception {
		startWithDeviceFiles("{}", "{}");
		String cacheFile = GalveraFileUtils.getRecordingSettingsDirectory() + "/cache.json";
		GalveraNativeBridge.setString("package_name", "com.evrinix.hopball");
		GalveraNativeBridge.setString("GL_VENDOR", "TestGL");
		GalveraNativeBridge.setString("not-cached", "x");
		// Setting keys alone writes no cache.
		assertFalse(GalveraSettings.hasCachedData());

		// EGL_EXTENSIONS arriving triggers the cache write. The cache holds a fixed set of keys,
		// including ones set earlier, and leaves out not-cached.
		GalveraNativeBridge.setString("EGL_EXTENSIONS", "EGL_KHR_image");
		JSONObject cache = new JSONObject(GalveraFileUtils.readFile(cacheFile, false));
		assertEquals("TestGL", cache.getString("GL_VENDOR"));
		assertEquals("EGL_KHR_image", cache.getString("EGL_EXTENSIONS"));
		assertEquals("com.evrinix.hopball", cache.getString("package_name"));
		assertFalse(cache.has("not-cached"));

		GalveraNativeBridge.setString("GL_VENDOR", "Other");
		// Reading the cache writes the stored GL_VENDOR back into the native store, replacing
		// Other.
		GalveraSettings.readCachedData();
		assertEquals("TestGL", GalveraNativeBridge.getString("GL_VENDOR", null));
	}
}
