// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

/**
 * Stand-in for the SDK's global settings; test devices are accepted and ignored.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
    }
}
