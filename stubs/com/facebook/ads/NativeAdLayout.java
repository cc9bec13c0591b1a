// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the container a native ad is shown in: a plain FrameLayout.
 */
public class NativeAdLayout extends FrameLayout {
    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
