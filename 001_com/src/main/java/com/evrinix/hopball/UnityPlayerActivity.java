/*
 * Hosts the engine's player view as the whole content of the activity and passes each lifecycle
 * and focus change to it, quitting the player on destroy. Photo saving is gated behind the storage
 * permission. A save either runs at once on the UI thread or is parked in the two pending fields
 * until onRequestPermissionsResult receives the answer.
 */
package com.evrinix.hopball;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.evrinix.natives.SavePhotoTask;
import com.unity3d.player.UnityPlayer;

/**
 * The launcher activity: hosts the engine's view and forwards the lifecycle to it.
 */
public class UnityPlayerActivity extends Activity {
	/**
	 * Request code that ties the permission answer back to the parked save; answers carrying any
	 * other code are ignored.
	 */
	private static final int SAVE_PERMISSION_REQUEST = 1;

	// Read through reflection by the social wrapper.
	public UnityPlayer mUnityPlayer;

	/**
	 * Only one save can wait at a time: a second request made before the answer overwrites both
	 * pending fields.
	 */
	private SavePhotoTask pendingSaveTask;
	private byte[] pendingSaveData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView below, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		mUnityPlayer = new UnityPlayer(this);
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();
	}

	@Override
	protected void onDestroy() {
		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	/**
	 * Runs the task with the storage permission; without it the permission is asked for first and
	 * the save waits for the answer. Callable from any thread.
	 */
	public void saveDataWithPermission(final SavePhotoTask task, final byte[] data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Below API 23 the permission is granted at install time, so there is nothing to
				// ask.
				if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					task.execute(data);
				} else {
					pendingSaveTask = task;
					pendingSaveData = data;
					requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
							SAVE_PERMISSION_REQUEST);
				}
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != SAVE_PERMISSION_REQUEST || pendingSaveTask == null) {
			return;
		}
		// An empty result array, as on a cancelled request, counts as a denial. In every case the
		// parked save is cleared below.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			pendingSaveTask.execute(pendingSaveData);
		}
		pendingSaveTask = null;
		pendingSaveData = null;
	}
}
