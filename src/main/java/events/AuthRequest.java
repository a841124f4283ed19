/*
 * Request body that copies the client key and app secret from SdkState when constructed,
 * serialized as client_key and app_key.
 */
package events;

import dora.core.SdkState;

import com.google.gson.annotations.SerializedName;

public final class AuthRequest {
    @SerializedName("client_key")
    private final String clientKey;
    @SerializedName("app_key")
    private final String appKey;

    public AuthRequest() {
        SdkState sdkState = SdkState.INSTANCE;
        this.clientKey = sdkState.getClientKey();
        this.appKey = sdkState.getAppSecret();
    }
}
