// Stand-in for the Google Mobile Ads SDK: ad services are not rebuilt in this project.
package com.google.android.gms.ads;

/**
 * Stand-in for an ad request: carries nothing.
 */
public final class AdRequest {
    private AdRequest() {
    }

    /**
     * Builds an empty request.
     */
    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
