package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdError, because no served play-services-ads holds the v20 API: a failure with its message. */
public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
