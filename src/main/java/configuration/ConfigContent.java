/*
 * Gson model in which "content" maps each string key to an inner string-to-string map and
 * "version" holds a VersionInfo; absent keys leave null.
 */
package configuration;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class ConfigContent {
    @SerializedName("content")
    private HashMap<String, HashMap<String, String>> contentGroupsMap;
    @SerializedName("version")
    private VersionInfo versionModel;

    public final HashMap getContentGroupsMap() {
        return this.contentGroupsMap;
    }

    public final VersionInfo getVersion() {
        return this.versionModel;
    }
}
