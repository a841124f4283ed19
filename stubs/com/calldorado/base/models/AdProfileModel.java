package com.calldorado.base.models;

/**
 * Stand-in for the Calldorado ads SDK's ad profile (the SDK is not served): one waterfall step as
 * the zone's JSON config gives it, read by Gson into these fields.
 */
public class AdProfileModel {

    public String provider;
    public String adUnit;
    public String nickname;
    public String type;
    public int template;
    public Timeout timeout = new Timeout();
    private long requestTime;

    public static class Timeout {
        public int baseMilliseconds;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public String getType() {
        return type;
    }
}
