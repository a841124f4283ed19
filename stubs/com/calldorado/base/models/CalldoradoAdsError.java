package com.calldorado.base.models;

/** Stand-in for the Calldorado ads SDK's load error (the SDK is not served). */
public class CalldoradoAdsError {

    private final String message;

    public CalldoradoAdsError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
