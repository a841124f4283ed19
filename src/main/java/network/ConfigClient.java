/*
 * Enum singleton that builds one Retrofit service for the configuration API when INSTANCE is first
 * used. Responses are parsed with Gson, and the HTTP client comes from createOkHttpClient.
 */
package network;

import com.calldorado.doralytics.sdk.network.ConfigNetworkAPI;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public enum ConfigClient {
    INSTANCE;

    public final ConfigNetworkAPI configApi;

    private ConfigClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://config-api.analytics.example")
                .addConverterFactory(GsonConverterFactory.create())
                .f(createOkHttpClient())
                .d();

        this.configApi = retrofit.create(ConfigNetworkAPI.class);
    }
    private OkHttpClient createOkHttpClient(){
        // Three builder calls each take 30 seconds; the built client is shared by every request
        // made through configApi.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .d(30L, TimeUnit.SECONDS)
                .S(30L, TimeUnit.SECONDS)
                .I(30L, TimeUnit.SECONDS);
        return builder.b();
    }
}
