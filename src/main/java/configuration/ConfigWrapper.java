/*
 * Gson model whose "config" key holds the ConfigContent returned by getConfig.
 */
package configuration;

import com.google.gson.annotations.SerializedName;

public final class ConfigWrapper {
    @SerializedName("config")
    private ConfigContent configModel;

    public final ConfigContent getConfig() {
        return this.configModel;
    }
}
