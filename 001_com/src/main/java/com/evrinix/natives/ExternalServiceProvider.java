/*
 * Turns game calls into Android actions. Store pages open through view intents that fall back from
 * a store scheme to an http page, and sharing goes through a chooser. Wallpapers are written to
 * the Pictures folder by SavePhotoTask. One bottom-centred banner ad is created on first use, then
 * hidden or shown again. Banner state changes are reported to the engine object AdsController
 * through UnitySendMessage, and adLoaded, set by the banner listener, decides whether re-showing a
 * banner needs a new load.
 */
package com.evrinix.natives;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.heyzap.sdk.ads.BannerAdView;
import com.heyzap.sdk.ads.HeyzapAds;
import com.evrinix.hopball.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

/**
 * Every action goes through the activity passed in; saving on API 16 and above casts it to
 * UnityPlayerActivity.
 */
public class ExternalServiceProvider {
	/**
	 * Fixed at construction; it is the context for every startActivity and toast, and the parent
	 * of the banner view.
	 */
	private Activity _currentActivity;
	/**
	 * Created on the first ShowBannerAd and reused afterwards; null means no banner has been added
	 * to the layout yet.
	 */
	private BannerAdView bannerAdView;
	/**
	 * Last load result reported by the banner listener: true after onAdLoaded, false after
	 * onAdError or before any result.
	 */
	private boolean adLoaded;

	public ExternalServiceProvider(Activity activity) {
		_currentActivity = activity;
	}

	public void InitializeAdditionalSDKs() {
	}

	public void OpenMoreApps() {

		try {
			// The store scheme opens the developer page in a store app; if that throws, the same
			// page is opened as an http URL that a browser can handle, and a failure there is not
			// caught.
			_currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://dev?id=YOUR_DEVELOPER_ID")));
		} catch (Exception e) {
			_currentActivity
					.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID")));
		}
	}

	public void AskToRateUs() {
	}

	/**
	 * Tries three steps in order: the store-scheme URI for appPackageName, then the http URL, then
	 * a short toast when no app handles either.
	 */
	public void OpenAndroidApp(String appPackageName) {

		boolean bIsGooglePlay = true;

		String strAppStorePrefix = "market://details?id=";
		String strHttpFullPath = "http://play.google.com/store/apps/details?id=";

		// The scheme prefix and the web path are swapped together, so the app attempt and its http
		// fallback always target the same store.
		if (!bIsGooglePlay) {
			strAppStorePrefix = "amzn://apps/android?p=";
			strHttpFullPath = "http://www.amazon.com/gp/mas/dl/android?p=";
		}

		try {
			_currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(strAppStorePrefix + appPackageName)));

		} catch (android.content.ActivityNotFoundException anfe) {
			try {
				_currentActivity
						.startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(strHttpFullPath + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe1) {
				Toast.makeText(
						_currentActivity,
						"You don't have any app that can open this link",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Same fallback chain as OpenAndroidApp, but the package name is this app's own, read from the
	 * activity.
	 */
	public void OpenRateUs() {

		boolean bIsGooglePlay = true;

		String strAppStorePrefix = "market://details?id=";
		String strHttpFullPath = "http://play.google.com/store/apps/details?id=";

		if (!bIsGooglePlay) {
			strAppStorePrefix = "amzn://apps/android?p=";
			strHttpFullPath = "http://www.amazon.com/gp/mas/dl/android?p=";
		}

		try {
			_currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(strAppStorePrefix
							+ _currentActivity.getPackageName())));
		} catch (android.content.ActivityNotFoundException anfe) {
			try {
				_currentActivity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(strHttpFullPath
								+ _currentActivity.getPackageName())));
			} catch (android.content.ActivityNotFoundException anfe1) {
				Toast.makeText(
						_currentActivity,
						"You don't have any app that can open this link",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	public void OpenShareView(String shareContent, String shareImagePath) {

		// The shared text is the fixed store link in EXTRA_TEXT, and the chooser title is also
		// fixed.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=com.evrinix.hopball");
		_currentActivity.startActivity(Intent.createChooser(sharingIntent,
				"Beat Ball"));

	}

	public void SaveWallpaperToLibrary(final byte[] data, String wallPaperName) {

		final SavePhotoTask savePhotoTask = new SavePhotoTask();
		savePhotoTask.setPhotoname(wallPaperName);

		// Below API 16 the task runs directly; from 16 on, the prepared task and the bytes are
		// handed to saveDataWithPermission, which decides when to run it.
		if (Build.VERSION.SDK_INT < 16)
		{
			savePhotoTask.execute(data);
		} else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					((UnityPlayerActivity) _currentActivity)
							.saveDataWithPermission(savePhotoTask, data);
				}
			};

			// A plain new thread runs the runnable, so saveDataWithPermission is called off the UI
			// thread.
			Thread myThread = new Thread(runnable);
			myThread.start();
		}

	}

	public void ShowBannerAd() {

		// The first call builds the view, adds it over the activity content and starts a load;
		// later calls only re-show the existing view.
		if (bannerAdView == null) {
			bannerAdView = new BannerAdView(_currentActivity);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// The two rules pin the banner to the bottom edge, centred horizontally, at its
			// wrapped size.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

			_currentActivity.addContentView(bannerAdView, lp);

			// The listener sends each load outcome to AdsController and records it in adLoaded,
			// which the else branch reads on later calls.
			bannerAdView.setBannerListener(new HeyzapAds.BannerListener() {
				@Override
				public void onAdLoaded(BannerAdView bannerView) {
					UnityPlayer.UnitySendMessage("AdsController",
							"BannerAdLoadedCallback", "");
					adLoaded = true;
				}

				@Override
				public void onAdError(BannerAdView bannerView, HeyzapAds.BannerError error) {

					UnityPlayer.UnitySendMessage("AdsController",
							"BannerAdLoadedCallbackFail", "");
					adLoaded = false;

				}

				@Override
				public void onAdClicked(BannerAdView bannerView) {
				}

			});
			bannerAdView.load();

		} else {
			// A hidden banner is shown again. Already loaded: it is re-enabled and the loaded
			// callback is sent again without a new request.
			bannerAdView.setVisibility(View.VISIBLE);
			if (adLoaded) {
				bannerAdView.setEnabled(true);
				UnityPlayer.UnitySendMessage("AdsController",
						"BannerAdLoadedCallback", "");
			} else {
				// A banner whose last load failed or has not finished yet is asked to load again,
				// and the result arrives through the listener set above.
				bannerAdView.load();
			}
		}
	}

	/**
	 * Disables the banner and removes it from layout without destroying it, so ShowBannerAd can
	 * reuse it; the hidden callback is sent even when no banner exists yet.
	 */
	public void HideBannerAd() {
		if (bannerAdView != null) {

			bannerAdView.setEnabled(false);
			bannerAdView.setVisibility(View.GONE);
		}
		UnityPlayer.UnitySendMessage("AdsController", "BannerAdHiddenCallback",
				"");
	}
}
