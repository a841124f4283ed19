/*
 * Gson model holding the string from the JSON key "key".
 */
package configuration;

import com.google.gson.annotations.SerializedName;

public final class VersionInfo {
    @SerializedName("key")
    private String key;

    public final String getKey() {
        return this.key;
    }
}
