/*
 * Base for the SDK tests. Before each test it starts a local settings server, points the SDK at
 * it, registers an AVC and an AAC encoder, builds an activity and signs the package with the
 * release certificate. After each test it stops the server. Helpers switch certificates, add
 * encoders, write the device's settings and failsafe files, and run the main looper until a
 * condition holds. Load records one settings load through the listener callbacks.
 */
package com.galvera.Galvera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.server.SettingsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** A device as the SDK meets it: release-signed, with encoders, online to the settings server. */
@RunWith(RobolectricTestRunner.class)
public abstract class GalveraTestCase {
	protected SettingsServer server;
	protected Activity activity;

	@Before
	public void setUpDevice() throws Exception {
		server = new SettingsServer();
		// Sets the system property that GalveraConstants.getKey reads the server URL from.
		System.setProperty("kGalveraAPIURLKey", server.getBaseUrl());
		// One AVC encoder with two colour formats and one AAC encoder with no profile levels.
		addEncoder("OMX.test.avc", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel31,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, 0x7F000789);
		addEncoder("OMX.test.aac", MediaFormat.MIMETYPE_AUDIO_AAC, 0);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Signs with the release certificate by default; tests that need another certificate call
		// sign again.
		sign("release.cer");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void sign(String certificate) throws Exception {
		byte[] der = getClass().getClassLoader().getResourceAsStream(certificate).readAllBytes();
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		// Replaces the package's signatures with the one certificate read from the test resources.
		info.signatures = new Signature[] {new Signature(der)};
	}

	protected static void addEncoder(String name, String mime, int level, int... colorFormats) {
		CodecProfileLevel profileLevel = new CodecProfileLevel();
		// The profile is AVC Baseline for every encoder, including MPEG-4 ones; only the level
		// varies.
		profileLevel.profile = CodecProfileLevel.AVCProfileBaseline;
		profileLevel.level = level;
		// Video encoders get a 1280x720 format and audio encoders 44100 Hz stereo.
		MediaFormat format = mime.startsWith("video")
				? MediaFormat.createVideoFormat(mime, 1280, 720) : MediaFormat.createAudioFormat(mime, 44100, 2);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setProfileLevels(level == 0 ? new CodecProfileLevel[0] : new CodecProfileLevel[] {profileLevel})
						.setColorFormats(colorFormats).build())
				.build());
	}

	/** Runs the main looper until the condition holds, for at most 40 s. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 4000 rounds of running the looper and sleeping 10 ms. If the condition still fails
		// after that, the assertion below fails the test.
		for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected void writeDeviceFiles(String settings, String failsafe) throws Exception {
		File directory = new File(activity.getFilesDir(), "galvera");
		// Writes into the galvera folder of the files directory, which is where the SDK's
		// settings.json and failsafe.json live.
		directory.mkdirs();
		Files.writeString(new File(directory, "settings.json").toPath(), settings);
		Files.writeString(new File(directory, "failsafe.json").toPath(), failsafe);
	}

	/** Starts the SDK offline with these settings and failsafe files on the device; returns once they are read. */
	protected Load startWithDeviceFiles(String settings, String failsafe) throws Exception {
		// The server is stopped first so the SDK can only use the device files.
		server.stop();
		writeDeviceFiles(settings, failsafe);
		Load load = new Load();
		Galvera.init(activity);
		// Returns once onSettingsLoadedFromDevice has fired.
		waitFor(() -> load.deviceLoadThread != null);
		return load;
	}

	/** Collects one settings load. */
	protected static class Load implements GalveraSettings.IGalveraSettingsLoadedListener {
		/**
		 * volatile so that values set by callbacks on other threads are seen by waitFor's polling
		 * on the test thread.
		 */
		public volatile String[] changedKeys;
		public volatile Thread deviceLoadThread;
		public volatile boolean failed;

		public Load() {
			// Registers on construction, so a Load must be created before Galvera.init to see that
			// init's load.
			GalveraSettings.addListener(this);
		}

		public void onSettingsLoadedFromServer(String[] changedKeys) {
			this.changedKeys = changedKeys;
		}

		public void onSettingsLoadedFromDevice() {
			deviceLoadThread = Thread.currentThread();
		}

		public void onSettingsLoadFailed() {
			failed = true;
		}
	}
}
