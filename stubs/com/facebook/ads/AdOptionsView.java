// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad-choices view of a native ad: a plain, empty view.
 */
public class AdOptionsView extends View {
    public AdOptionsView(Context context, NativeAd nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
