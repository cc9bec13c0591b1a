// Stand-in for the Facebook Audience Network ad SDK: ad services are not rebuilt in this project.
package com.facebook.ads;

/**
 * Stand-in for the error an ad listener receives when a load fails.
 */
public class AdError {
    /** The code the stand-ins answer every load with. */
    static final int NO_FILL_ERROR_CODE = 1001;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
