/*
 * Runs the example game from start to finish under Robolectric. It sets up a device, launches the
 * game's activity, calls its Java entry points for ads, the store, rating, sharing, saving a
 * wallpaper and the social wrapper, and prints the intents, files and engine messages that result.
 * It then starts the recording SDK against a local settings server, waits for settings, prints
 * them along with the encoder choice, and records one session item to disk. device runs first so
 * that storage, the signature and the encoders are in place before the activity and the SDK start.
 */
package com.evrinix.hopball.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.evrinix.hopball.UnityPlayerActivity;
import com.evrinix.natives.ExternalServiceProvider;
import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.GalveraSettings;
import com.galvera.Galvera.data.GalveraFileUtils;
import com.galvera.Galvera.data.session.GalveraSession;
import com.galvera.Galvera.data.session.GalveraSessionItemIdentifier;
import com.galvera.Galvera.data.session.GalveraSessionManager;
import com.galvera.Galvera.encoding.GalveraCodecInfo;
import com.galvera.server.SettingsServer;
import com.zenbevio.unitysocial.UnityWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Starts the game as Android would and calls its Java side as the engine scripts do, then starts
 * the recording SDK against the settings stand-in, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class HopballExample {
	private UnityPlayerActivity activity;

	@Test
	public void run() throws Exception {
		device();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		System.out.println("== started " + activity.getPackageName() + "/" + activity.getLocalClassName());

		ExternalServiceProvider services = new ExternalServiceProvider(activity);
		services.ShowBannerAd();
		services.OpenMoreApps();
		services.OpenAndroidApp("com.example.othergame");
		services.OpenRateUs();
		services.OpenShareView("Play Beat Ball", null);
		List<Intent> started = new ArrayList<>();
		// Drains the queue of started intents. Inserting each one at the front reverses the order
		// in which the queue hands them out.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			started.add(0, intent);
		}
		for (Intent intent : started) {
			// An intent that wraps another prints the inner intent's type and text; other intents
			// print their data string.
			Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("intent started: " + intent.getAction() + " " + (shared == null
					? intent.getDataString() : shared.getType() + " \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\""));
		}

		// Nine bytes handed to SaveWallpaperToLibrary; the check below compares the saved file
		// with them byte for byte.
		byte[] wallpaper = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 'h', 'o', 'p', (byte) 0xFF, (byte) 0xD9};
		services.SaveWallpaperToLibrary(wallpaper, "hopball_wallpaper");
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hopball_wallpaper.jpg");
		// The save first asks for storage permission; the file appears only after the grant below.
		waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
		System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		userGrantsStorage();
		waitFor(saved::exists);
		System.out.println("wallpaper saved: " + saved + " " + Arrays.equals(wallpaper, Files.readAllBytes(saved.toPath()))
				+ " (" + saved.length() + " bytes, as given)");

		UnityWrapper social = UnityWrapper.getInstance();
		social.addTags("[\"casual\",\"arcade\"]");
		social.initialize("hopball-client", "UnitySocialManager", "{\"backend\":\"gcm\",\"senderId\":\"1234\"}");
		social.startSession();
		// The social wrapper becomes ready later; the looper runs until it reports ready.
		waitFor(social::isReady);
		System.out.println("social entry point state: " + social.getEntryPointState());
		social.endSession("{\"score\":42}");

		System.out.println("== messages the engine received");
		// Prints what was logged under the UnityPlayer tag, which the header calls the messages
		// the engine received.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			System.out.println("  " + item.msg);
		}

		recording();
	}

	private void recording() throws Exception {
		SettingsServer server = new SettingsServer();
		// Points the SDK at the local server, as GalveraTestCase does.
		System.setProperty("kGalveraAPIURLKey", server.getBaseUrl());
		Galvera.init(activity);
		boolean[] ready = {false};
		// whenReady reports either readiness or failure; only readiness ends the wait.
		GalveraSettings.whenReady(new GalveraSettings.IGalveraSettingsReadyListener() {
			public void onSettingsReady() {
				ready[0] = true;
			}

			public void onSettingsLoadFailed() {
				System.out.println("settings failed to load");
			}
		});
		waitFor(() -> ready[0]);
		System.out.println("== recording SDK");
		System.out.println("settings loaded: " + GalveraFileUtils.readFile(GalveraFileUtils.getRecordingSettingsDirectory() + "/settings.json", false));
		System.out.println("recordingEnabled(): " + GalveraSettings.recordingEnabled());
		System.out.println("encoder-avc: " + GalveraNativeBridge.getString("encoder-avc", null));
		System.out.println("encoder-aac: " + GalveraNativeBridge.getString("encoder-aac", null));
		// Chooses from the encoders that device registered, a 1920x1080 AVC encoder and an AAC
		// encoder.
		GalveraCodecInfo.chooseCodecs();
		System.out.println("chosen: " + GalveraCodecInfo.videoCodec + ", " + GalveraCodecInfo.audioCodec);

		// Opens a session, takes a path for its first video item and writes it, then closes the
		// session and persists it so its folder is kept.
		GalveraSession session = GalveraSessionManager.openSession();
		String item = GalveraSessionManager.addItem(new GalveraSessionItemIdentifier("video", "mp4"));
		GalveraFileUtils.writeFile(item, "recorded frames");
		GalveraSessionManager.closeSession();
		GalveraSessionManager.persistDataToFileSystem();
		System.out.println("session folder: " + session.getDirectory() + " " + Arrays.toString(new File(session.getDirectory()).list()));
		server.stop();
	}

	/** What a device has: storage, a connection, a release signature and an AVC and an AAC encoder. */
	private static void device() throws Exception {
		// Reports external storage as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
		byte[] release = HopballExample.class.getClassLoader().getResourceAsStream("release.cer").readAllBytes();
		// Signs the game's package with the same release certificate the SDK tests treat as
		// signed.
		shadowOf(pm).getInternalMutablePackageInfo("com.evrinix.hopball").signatures = new Signature[] {new Signature(release)};

		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileHigh;
		level.level = CodecProfileLevel.AVCLevel41;
		// AVC High profile at level 4.1, offering semi-planar YUV and surface input.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
						.setProfileLevels(new CodecProfileLevel[] {level})
						.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar, CodecCapabilities.COLOR_FormatSurface})
						.build()).build());
		// The AAC encoder has no profile levels and no colour formats.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.aac.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
						.setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2))
						.setProfileLevels(new CodecProfileLevel[0]).build()).build());
	}

	/** The user taps Allow in the system's permission dialog. */
	private void userGrantsStorage() {
		// Grants the permission to the application first, so permission checks pass once the
		// result arrives.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission request goes out as a started activity. Answering it with a granted
		// result lets the pending save go on.
		Intent request = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
	}

	/**
	 * Unlike GalveraTestCase.waitFor, this one stops after about 1000 rounds without asserting, so
	 * the printing carries on either way.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
