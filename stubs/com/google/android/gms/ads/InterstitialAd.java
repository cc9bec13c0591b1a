// Stand-in for the Google Mobile Ads SDK: ad services are not rebuilt in this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for a full-screen ad. Every load answers "no fill": the listener's
 * onAdFailedToLoad(3) is posted on the main looper, the ad never counts as loaded and show()
 * shows nothing.
 */
public class InterstitialAd {
    /** The SDK's error code for "no fill". */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
