/*
 * Stand-in for the ad network SDK's listener types (no ad network is reached from here).
 */
package com.heyzap.sdk.ads;

public class HeyzapAds {

    public interface BannerListener {
        void onAdLoaded(BannerAdView bannerView);

        void onAdError(BannerAdView bannerView, BannerError error);

        void onAdClicked(BannerAdView bannerView);
    }

    public static class BannerError {
        private final String message;

        public BannerError(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
