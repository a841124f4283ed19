/*
 * Room entity for table custom_tb that holds one ad report record, also serialised by Gson through
 * its @Expose and @SerializedName fields. The constructor fills the report fields and stamps the
 * local time. Room assigns id on insert, and status follows the record's dispatch state through
 * its setter.
 */
package unnamed;

import androidx.room.ColumnInfo;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@Entity(tableName = "custom_tb")
public class CustomAdReporting implements Serializable {

    @PrimaryKey(autoGenerate = true)
    @Expose
    @SerializedName("id")
    private Integer id;

    private DispatchState status = DispatchState.AVAILABLE;

    @Expose
    @SerializedName("clid")
    @ColumnInfo(name = "clid")
    private String clid;
    @Expose
    @SerializedName("cdo-version")
    @ColumnInfo(name = "cdo_version")
    private String cdoVersion;

    @Expose
    @SerializedName("app-version")
    @ColumnInfo(name = "app_version")
    private String appVersion;

    @Expose
    @SerializedName("ad")
    @Embedded
    private AdEvent ad;

    @Expose
    @SerializedName("mcc")
    @ColumnInfo(name = "mcc")
    private Integer mcc;

    @Expose
    @SerializedName("app-id")
    @ColumnInfo(name = "app_id")
    private String appId;

    @Expose
    @SerializedName("local-timestamp")
    @ColumnInfo(name = "local_timestamp")
    private String localTimestamp;

    public CustomAdReporting(String clid, String cdoVersion, String appVersion, AdEvent ad, Integer mcc, String appId) {
        this.clid = clid;
        this.cdoVersion = cdoVersion;
        this.appVersion = appVersion;
        this.ad = ad;
        this.mcc = mcc;
        this.appId = appId;
        // Formatted with the device's default time zone and locale, on a 24-hour clock with
        // seconds precision. A new formatter is built for each object.
        this.localTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                format(new Date(System.currentTimeMillis()));
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppId() {
        return appId;
    }

    public String getLocalTimestamp() {
        return localTimestamp;
    }

    public String getClid() {
        return clid;
    }

    public Integer getId() {
        return id;
    }

    public DispatchState getStatus() {
        return status;
    }

    public Integer getMcc() {
        return mcc;
    }

    public String getCdoVersion() {
        return cdoVersion;
    }

    public AdEvent getAd() {
        return ad;
    }

    /**
     * Callers move a record between dispatch states with this setter, which does no validation.
     */
    public void setStatus(DispatchState status) {
        this.status = status;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLocalTimestamp(String localTimestamp) {
        this.localTimestamp = localTimestamp;
    }

    @Override
    public String toString() {
        return "CustomAdReporting{" +
                "id='" + id + '\'' +
                ", clid='" + clid + '\'' +
                ", cdoVersion='" + cdoVersion + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", ad=" + ad +
                ", mcc=" + mcc +
                ", appId='" + appId + '\'' +
                ", localTimestamp='" + localTimestamp + '\'' +
                '}';
    }
}
