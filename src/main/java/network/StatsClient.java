/*
 * Enum singleton that builds one Retrofit service for the stats API when INSTANCE is first used,
 * with Gson parsing.
 */
package network;

import dora.core.SdkState;

import com.calldorado.doralytics.sdk.network.StatsNetworkAPI;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum StatsClient {
    INSTANCE;

    public final StatsNetworkAPI statsApi;

    private StatsClient() {
        // Read once during enum initialization, so SdkState must already hold the stats base URL;
        // later changes to it never reach statsApi.
        final String baseUrl = SdkState.INSTANCE.getStatsBaseUrl();
        Retrofit statsRetro = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .f(createOkHttpClient())
                .d();

        this.statsApi = statsRetro.create(StatsNetworkAPI.class);
    }
    private OkHttpClient createOkHttpClient() {
         // Same three 30-second settings as the config client's HTTP client.
         OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .d(30L, TimeUnit.SECONDS)
                .S(30L, TimeUnit.SECONDS)
                .I(30L, TimeUnit.SECONDS);
                return  builder.b();
    }
}
