// Stand-in for the Google Mobile Ads SDK: ad services are not rebuilt in this project.
package com.google.android.gms.ads;

/**
 * Stand-in for the ad listener: every callback is empty, callers override the ones they need.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClicked() {
    }
}
