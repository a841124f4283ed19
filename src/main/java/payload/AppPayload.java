/*
 * Mutable request body where only the client key is fixed at construction; referral, advertiser ID
 * and platform are set afterwards through setters, and any left unset stay null.
 */
package payload;

import com.google.gson.annotations.SerializedName;

public final class AppPayload {
    @SerializedName("referral")
    private String referral;
    @SerializedName("advertiser_id")
    private String advertiserId;
    @SerializedName("client_key")
    private final String clientKey;

    @SerializedName("platform")
    private DevicePlatform platformModel;

    public final void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public final void setReferral(String referral) {
        this.referral = referral;
    }

    public AppPayload(String clientKey) {
        this.clientKey = clientKey;
    }

    /**
     * Stores the given DevicePlatform reference.
     */
    public final void setPlatformModel(DevicePlatform platformModel) {
        this.platformModel = platformModel;
    }
}
