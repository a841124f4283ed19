/*
 * Gson model whose "client" key holds a nested Campaign object, returned by getClient.
 */
package configuration;

import com.google.gson.annotations.SerializedName;

public final class ClientWrapper {
    @SerializedName("client")
    private Campaign patchModel;

    public final Campaign getClient() {
        return this.patchModel;
    }
}
