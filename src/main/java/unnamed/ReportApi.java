/*
 * Retrofit interface that posts a CustomReportingList as the request body to "/v1" and returns the
 * response as a JSONObject.
 */
package unnamed;

import com.calldorado.network.db.CustomReportingList;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReportApi
{
    @POST("/v1")
    Call<JSONObject> postReport(@Body CustomReportingList customReportingList);
}
