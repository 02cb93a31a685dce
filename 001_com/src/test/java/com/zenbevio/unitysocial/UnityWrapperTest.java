/*
 * Robolectric tests that build a fresh UnityWrapper through its private constructor for each test.
 * They check what it passes on by reading two log tags. UnitySocial records the SDK calls.
 * UnityPlayer records messages sent to the listener object and the pause, resume and focus
 * changes. initialize idles the main looper after the call, and idle100ms advances the clock so
 * delayed work runs.
 */
package com.zenbevio.unitysocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evrinix.hopball.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
	/**
	 * Push options with both keys set; they are expected to reach the SDK as the
	 * PushNotificationOptions toString text.
	 */
	private static final String PUSH = "{\"backend\":\"gcm\",\"senderId\":\"42\"}";
	private UnityPlayerActivity activity;
	private UnityWrapper wrapper;

	@Before
	public void startGame() throws Exception {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// A fresh wrapper each test: the singleton lives as long as the process.
		Constructor<UnityWrapper> constructor = UnityWrapper.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		wrapper = constructor.newInstance();
		ShadowLog.clear();
	}

	private static List<String> log(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private void initialize(String push) {
		wrapper.initialize("client-1", "SocialListener", push);
		// Idling runs work posted to the main thread, such as the attach step, before any
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle100ms() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void unityMessageReceived(String method, String args) throws Exception {
		// The method is private, so it is invoked by reflection with a method name and its
		// argument text.
		Method received = UnityWrapper.class.getDeclaredMethod("unityMessageReceived", String.class, String.class);
		received.setAccessible(true);
		received.invoke(wrapper, method, args);
	}

	@Test
	public void initializeCreatesTheSdkAndReportsToTheListenerObject() {
		assertFalse(wrapper.isSupported());
		initialize(PUSH);
		assertTrue(wrapper.isInitialized());
		assertTrue(wrapper.isReady());
		assertTrue(wrapper.isSupported());
		assertEquals(List.of("initialize client-1 push PushNotificationOptions{backend=gcm, senderId=42}", "attachToWindow"),
				log("UnitySocial").subList(1, 3));
		assertEquals(List.of("UnitySendMessage SocialListener.UnitySocialInitialized({\"isSupported\":true})"), log("UnityPlayer"));

		initialize(PUSH);
		assertEquals("Unity wrapper is already initialized...", log("UnitySocial").get(log("UnitySocial").size() - 1));
	}

	@Test
	public void pushOptionsWithMissingKeysOrBadJsonGiveNoOptions() throws Exception {
		initialize("{\"backend\":\"gcm\"}");
		assertTrue(log("UnitySocial").contains("initialize client-1 push null"));
		// Rerunning startGame gives a fresh wrapper, so this initialize is not rejected as a
		// repeat.
		startGame();
		initialize("not json");
		assertTrue(log("UnitySocial").contains("initialize client-1 push null"));
	}

	@Test
	public void withoutAnActivityOrPlayerNothingIsCreatedAndALaterCallRetries() {
		// With no current activity the wrapper logs one line and stops. The later initialize calls
		// show that a failed attempt leaves it free to retry.
		UnityPlayer.currentActivity = null;
		initialize(PUSH);
		assertFalse(wrapper.isInitialized());
		assertEquals(List.of("Failed to find an activity. Aborting."), log("UnitySocial"));

		UnityPlayer.currentActivity = activity;
		// An activity whose player field is null also aborts initialization.
		activity.mUnityPlayer = null;
		initialize(PUSH);
		assertFalse(wrapper.isInitialized());

		activity.mUnityPlayer = new UnityPlayer(activity);
		initialize(PUSH);
		assertTrue(wrapper.isSupported());
	}

	@Test
	public void settersBeforeInitAreBufferedAndAppliedOnInit() {
		wrapper.setColorTheme("{\"primary\":\"#ff0000\",\"dark\":{\"alpha\":0.5}}");
		wrapper.setColorTheme("{broken");
		// Buffered tags behave like a list: [a, b, a] minus the first a leaves [b, a], the line
		// expected below.
		wrapper.addTags("[\"a\",\"b\",\"a\"]");
		wrapper.removeTags("[\"a\"]");
		wrapper.addTags("not an array");
		// Buffered flags accumulate, so the two calls arrive at initialize as [f1, f2].
		wrapper.setFlags("[\"f1\"]");
		wrapper.setFlags("[\"f2\"]");
		wrapper.setManifestServer("http://127.0.0.1/manifest");
		wrapper.enableEntryPointUpdatesWithImageSize(64);
		assertNull(wrapper.getEntryPointState());
		assertTrue(log("UnitySocial").contains("Error parsing add tags data"));

		initialize(null);
		List<String> sdk = log("UnitySocial");
		// Either order is accepted because the Bundle's text does not fix key order.
		assertTrue(sdk.contains("setColorTheme Bundle[{primary=#ff0000, dark=Bundle[{alpha=0.5}]}]")
				|| sdk.contains("setColorTheme Bundle[{dark=Bundle[{alpha=0.5}], primary=#ff0000}]"));
		assertTrue(sdk.contains("tags [b, a]"));
		assertTrue(sdk.contains("enableEntryPointUpdates 64"));
		assertTrue(sdk.contains("setManifestServer http://127.0.0.1/manifest"));
		assertTrue(sdk.contains("setFlags [f1, f2]"));
		assertTrue(sdk.contains("initialize client-1 push null"));
	}

	@Test
	public void settersAfterInitAreForwarded() {
		initialize(PUSH);
		ShadowLog.clear();
		wrapper.addTags("[\"x\"]");
		wrapper.removeTags("[\"x\"]");
		wrapper.setFlags("[\"f3\"]");
		wrapper.setColorTheme("{\"n\":1}");
		wrapper.setManifestServer("m");
		wrapper.enableEntryPointUpdatesWithImageSize(32);
		// After initialize each setter is forwarded at once and in call order. Removing x sends
		// the whole tag list, now empty, and the theme call also logs its JSON.
		assertEquals(List.of("tags [x]", "tags []", "setFlags [f3]", "setColorTheme Bundle[{n=1}]",
				"Setting color theme json: {\"n\":1}", "setManifestServer m", "enableEntryPointUpdates 32"),
				log("UnitySocial"));
	}

	@Test
	public void notificationsEntryPointAndSessionsReachTheSdk() throws Exception {
		initialize(PUSH);
		// The state JSON reflects the latest calls: image size, update flag, notification
		// visibility and session.
		wrapper.enableEntryPointUpdatesWithImageSize(48);
		wrapper.showNotifications();
		wrapper.startSession();
		JSONObject state = new JSONObject(wrapper.getEntryPointState());
		assertEquals(48, state.getInt("imageSize"));
		assertTrue(state.getBoolean("notificationsVisible"));
		assertTrue(state.getBoolean("sessionActive"));

		wrapper.hideNotifications();
		wrapper.disableEntryPointUpdates();
		wrapper.entryPointClicked("{\"from\":\"menu\"}");
		wrapper.endSession("{\"score\":120}");
		// Text that is not JSON makes endSession log a parse error as the last SDK line.
		wrapper.endSession("no score");
		state = new JSONObject(wrapper.getEntryPointState());
		assertFalse(state.getBoolean("updatesEnabled"));
		assertFalse(state.getBoolean("notificationsVisible"));
		assertFalse(state.getBoolean("sessionActive"));
		List<String> sdk = log("UnitySocial");
		assertTrue(sdk.contains("entryPointClicked {\"from\":\"menu\"}"));
		assertTrue(sdk.contains("endSession Bundle[{score=120}]"));
		assertEquals("Error parsing endSession data", sdk.get(sdk.size() - 1));
	}

	@Test
	public void overlayPausesAndResumesTheEngine() throws Exception {
		initialize(PUSH);
		ShadowLog.clear();
		// The first request returns true, and its focus loss and pause appear only after idle100ms
		// runs the pending work.
		assertTrue(UnitySocial.getInstance().fireEvent("CoreGameShouldPause"));
		idle100ms();
		assertEquals(List.of("windowFocusChanged false", "pause"), log("UnityPlayer"));
		// Already paused: nothing more to do.
		assertFalse(UnitySocial.getInstance().fireEvent("CoreGameShouldPause"));
		idle100ms();
		// The resume returns false yet still restores focus and resumes the engine, as the final
		// list shows.
		assertFalse(UnitySocial.getInstance().fireEvent("CoreGameShouldResume"));
		idle100ms();
		assertEquals(List.of("windowFocusChanged false", "pause", "windowFocusChanged true", "resume"), log("UnityPlayer"));
	}

	@Test
	public void selfieModeResumesThePausedEngineAbsorbsRequestsAndPausesItBackWhenClosed() throws Exception {
		initialize(PUSH);
		UnitySocial.getInstance().fireEvent("CoreGameShouldPause");
		idle100ms();
		ShadowLog.clear();

		// Opening selfie mode while paused first gives the engine focus back, then the message
		// reaches the listener object.
		UnitySocial.getInstance().sendMessage("UnitySocialOpenSelfieMode", "{}");
		idle100ms();
		// While selfie mode is open both requests return true. Per the expected list, the pause is
		// absorbed and only the resume reaches the engine.
		assertTrue(UnitySocial.getInstance().fireEvent("CoreGameShouldPause"));
		assertTrue(UnitySocial.getInstance().fireEvent("CoreGameShouldResume"));
		idle100ms();
		assertEquals(List.of("windowFocusChanged true", "UnitySendMessage SocialListener.UnitySocialOpenSelfieMode({})",
				"windowFocusChanged true", "resume"), log("UnityPlayer"));

		ShadowLog.clear();
		// Closing selfie mode takes focus away and pauses the engine again, restoring the state it
		// had before selfie mode opened.
		unityMessageReceived("selfieModeClosed", "");
		idle100ms();
		assertEquals(List.of("windowFocusChanged false", "windowFocusChanged false", "pause"), log("UnityPlayer"));
		assertTrue(log("UnitySocial").contains("unityMessageReceived selfieModeClosed "));
		// Selfie mode is over: the overlay's requests apply again.
		assertFalse(UnitySocial.getInstance().fireEvent("CoreGameShouldResume"));
		idle100ms();
		assertEquals("resume", log("UnityPlayer").get(log("UnityPlayer").size() - 1));
	}

	@Test
	public void focusBroadcastReachesTheEngine() {
		initialize(PUSH);
		ShadowLog.clear();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("com.zenbevio.unitysocial.internal.window_focus_changed")
						.putExtra("com.zenbevio.unitysocial.internal.has_window_focus", true));
		shadowOf(Looper.getMainLooper()).idle();
		// Earlier tests' wrappers stay registered with the process-wide manager.
		assertFalse(log("UnityPlayer").isEmpty());
		// Every engine line must be the focus change, however many registered wrappers delivered
		// it.
		assertEquals(Collections.nCopies(log("UnityPlayer").size(), "windowFocusChanged true"), log("UnityPlayer"));
	}
}
