/*
 * Gson model for an object whose "campaign" key holds one string.
 */
package configuration;

import com.google.gson.annotations.SerializedName;

public final class Campaign {
    @SerializedName("campaign")
    private String campaign;

    public final String getCampaign() {
        return this.campaign;
    }
}
