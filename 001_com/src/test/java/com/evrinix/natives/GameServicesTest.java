/*
 * Robolectric tests that start the launcher activity and drive ExternalServiceProvider against it.
 * Results are observed through shadows: started intents for store and share links, toasts, files
 * in external storage, views added to the content frame, and engine log lines under the
 * UnityPlayer tag. startGame gives each test a new activity and a cleared log.
 */
package com.evrinix.natives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrinix.hopball.UnityPlayerActivity;
import com.heyzap.sdk.ads.BannerAdView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	private ActivityController<UnityPlayerActivity> controller;
	private UnityPlayerActivity activity;
	private ExternalServiceProvider provider;

	@Before
	public void startGame() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup runs create, start, resume and visible, so the player already exists and is
		// resumed before each test.
		controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		activity = controller.get();
		provider = new ExternalServiceProvider(activity);
		// Cleared after setup, so lines logged while the activity started do not spoil the
		// exact-list assertions.
		ShadowLog.clear();
	}

	static List<String> engineLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg);
		}
		return messages;
	}

	private String startedUri() {
		// Each call consumes one started intent, so consecutive calls walk through the intents in
		// start order. It returns null once none are left.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getDataString();
	}

	/** Makes the activity throw ActivityNotFoundException for intents no app handles; http has a browser. */
	private void onlyBrowserInstalled(boolean browser) {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		if (browser) {
			// The fake browser matches only ACTION_VIEW with the default category and the http
			// scheme, so store-scheme intents still find no handler.
			ComponentName browserActivity = new ComponentName("org.browser", "org.browser.Main");
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataScheme("http");
			shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browserActivity);
			shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);
		}
	}

	@Test
	public void launcherActivityHostsTheEngineAndForwardsItsLifecycle() {
		Intent launch = activity.getPackageManager().getLaunchIntentForPackage("com.evrinix.hopball");
		assertEquals(UnityPlayerActivity.class.getName(), launch.getComponent().getClassName());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The player must be the first child of the content frame, whereas banner() looks at the
		// last child.
		assertSame(activity.mUnityPlayer, content.getChildAt(0));
		assertSame(activity, UnityPlayer.currentActivity);

		activity.onWindowFocusChanged(true);
		// The activity forwards nothing on stop, so the expected list has no entry for it.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("windowFocusChanged true", "pause", "resume", "pause", "quit"), engineLog());
	}

	@Test
	public void storeLinksOpenTheStoreFirst() {
		provider.OpenMoreApps();
		assertEquals("market://dev?id=YOUR_DEVELOPER_ID", startedUri());
		provider.OpenAndroidApp("com.other.game");
		assertEquals("market://details?id=com.other.game", startedUri());
		provider.OpenRateUs();
		assertEquals("market://details?id=com.evrinix.hopball", startedUri());
	}

	@Test
	public void storeLinksFallBackToTheBrowser() {
		onlyBrowserInstalled(true);
		provider.OpenMoreApps();
		assertEquals("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID", startedUri());
		provider.OpenAndroidApp("com.other.game");
		assertEquals("http://play.google.com/store/apps/details?id=com.other.game", startedUri());
		provider.OpenRateUs();
		assertEquals("http://play.google.com/store/apps/details?id=com.evrinix.hopball", startedUri());
	}

	@Test
	public void storeLinksWithNoAppToOpenThemShowAToast() {
		onlyBrowserInstalled(false);
		provider.OpenAndroidApp("com.other.game");
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
		// Reset so the next assertion proves OpenRateUs showed its own toast rather than rereading
		// the first one.
		ShadowToast.reset();
		provider.OpenRateUs();
		assertEquals("You don't have any app that can open this link", ShadowToast.getTextOfLatestToast());
		assertNull(startedUri());
	}

	@Test
	public void shareOffersTheTextThroughAChooser() {
		// Neither argument shows up in the share. Only the plain-text type and the store page text
		// are checked.
		provider.OpenShareView("ignored", "ignored.png");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.evrinix.hopball",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private File savedWallpaper(String name, boolean expected) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name + ".jpg");
		// Polls up to 500 × 10 ms = 5 s when the file is expected and 50 × 10 ms = 0.5 s when it
		// is not, idling the main looper each round so posted work can run.
		for (int i = 0; i < (expected ? 500 : 50) && !file.exists(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(expected, file.exists());
		return file;
	}

	@Test
	public void wallpaperIsSavedWithThePermission() throws Exception {
		// Granting up front takes the branch that saves at once, with no permission request.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
		provider.SaveWallpaperToLibrary(jpeg, "wall");
		assertArrayEquals(jpeg, Files.readAllBytes(savedWallpaper("wall", true).toPath()));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "wall.jpg").exists());
	}

	/** The system's permission dialog answers the activity's request. */
	private void answerStoragePermission(int result) {
		// The request appears as a started activity. Answering it through receiveResult is what
		// reaches onRequestPermissionsResult.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result});
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
	}

	@Test
	public void wallpaperWithoutThePermissionWaitsUntilItIsGranted() throws Exception {
		byte[] jpeg = {4, 5, 6};
		provider.SaveWallpaperToLibrary(jpeg, "asked");
		savedWallpaper("asked", false);
		// The denial drops the parked save, so nothing appears even after waiting.
		answerStoragePermission(PackageManager.PERMISSION_DENIED);
		savedWallpaper("asked", false);

		provider.SaveWallpaperToLibrary(jpeg, "asked");
		savedWallpaper("asked", false);
		// The second attempt parked a new save, and only this grant lets it write.
		answerStoragePermission(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(jpeg, Files.readAllBytes(savedWallpaper("asked", true).toPath()));
	}

	private BannerAdView banner() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is expected as the last child of the content frame. The method returns null
		// when that child is something else, for example before any ShowBannerAd.
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof BannerAdView ? (BannerAdView) last : null;
	}

	@Test
	public void bannerIsAttachedLoadedShownAgainAndHidden() {
		provider.ShowBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(banner());
		// A second show while already loaded sends another loaded callback, which is why the
		// expected log holds it twice.
		provider.ShowBannerAd();
		provider.HideBannerAd();
		// Hiding disables the view as well as setting it GONE, and the next show reverses both.
		assertFalse(banner().isEnabled());
		assertEquals(View.GONE, banner().getVisibility());
		provider.ShowBannerAd();
		assertTrue(banner().isEnabled());
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertEquals(List.of("UnitySendMessage AdsController.BannerAdLoadedCallback()",
				"UnitySendMessage AdsController.BannerAdLoadedCallback()",
				"UnitySendMessage AdsController.BannerAdHiddenCallback()",
				"UnitySendMessage AdsController.BannerAdLoadedCallback()"), engineLog());
	}

	@Test
	public void bannerThatFailedToLoadIsReloadedOnTheNextShow() {
		// Hiding before any show still reports a hidden callback, the first expected line.
		provider.HideBannerAd();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the load fails. The original info is kept so the retry can go
		// online again.
		shadowOf(cm).setActiveNetworkInfo(null);
		provider.ShowBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(cm).setActiveNetworkInfo(online);
		// Showing after the failure loads again, which produces the final loaded callback.
		provider.ShowBannerAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("UnitySendMessage AdsController.BannerAdHiddenCallback()",
				"UnitySendMessage AdsController.BannerAdLoadedCallbackFail()",
				"UnitySendMessage AdsController.BannerAdLoadedCallback()"), engineLog());
	}
}
