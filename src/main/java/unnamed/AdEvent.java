/*
 * Holds the outcome of one ad request: provider, status, error code and message, ad unit id, an ad
 * id, and a number that can be set later. Gson annotations map each field to a hyphenated JSON
 * key, and @Expose keeps every field when only exposed fields are serialized. Room @ColumnInfo
 * names map the same fields to underscore column names. Every field except customNumber is fixed
 * by the constructor.
 */
package unnamed;

import androidx.room.ColumnInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdEvent implements Serializable
{
    /**
     * The constructor does not set this field, so it stays null until setCustomNumber is called.
     * It is the only field with a setter.
     */
    @Expose
    @SerializedName("custom-number")
    @ColumnInfo(name = "custom_number")
    private Integer customNumber;

    @Expose
    @SerializedName("provider")
    @ColumnInfo(name = "provider")
    private String provider;

    @Expose
    @SerializedName("status")
    @ColumnInfo(name = "status")
    private String status;

    @Expose
    @SerializedName("error-code")
    @ColumnInfo(name = "error_code")
    private Integer errorCode;

    @Expose
    @SerializedName("error-message")
    @ColumnInfo(name = "error_message")
    private String errorMessage;

    @Expose
    @SerializedName(value = "ad-unit-id")
    @ColumnInfo(name = "ad_unit_id")
    private String adUnitId;

    @Expose
    @SerializedName(value = "ad-id")
    @ColumnInfo(name = "ad_id")
    private Integer adId;

    /**
     * Any argument may be null. The boxed Integer fields keep null rather than falling back to 0.
     */
    public AdEvent(String provider, String status, Integer errorCode, String errorMessage, String adUnitId, Integer adId)
    {
        this.provider = provider;
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.adUnitId = adUnitId;
        this.adId = adId;
    }

    public Integer getCustomNumber()
    {
        return customNumber;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public String getStatus()
    {
        return status;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public String getProvider()
    {
        return provider;
    }

    public Integer getErrorCode()
    {
        return errorCode;
    }

    public Integer getAdId()
    {
        return adId;
    }

    public void setCustomNumber(Integer customNumber)
    {
        this.customNumber = customNumber;
    }

    @Override
    public String toString()
    {
        // The string is labelled "Ad{" and lists customNumber last. String fields are wrapped in
        // single quotes, so a null string shows as 'null'.
        return "Ad{" + "provider='" + provider + '\'' + ", status='" + status + '\'' + ", errorCode=" + errorCode + ", errorMessage='" + errorMessage + '\'' + ", adUnitId='" + adUnitId + '\'' + ", adId=" + adId + ", customNumber=" + customNumber + '}';
    }
}
