// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

/**
 * Stand-in for the listener of a full-screen ad (the callbacks Splash overrides).
 */
public interface InterstitialAdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
