package com.zenrelix.voicerecorder.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Singleton holder for the DbxClientV2 instance. It is lazily, but
 * only manually, initialized through init().
 */
public class DropboxClientFactory {

    private static DbxClientV2 client;
    private static String token;

    /**
     * Throws until init() has run once.
     */
    public static DbxClientV2 getClient() {
        if (client == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return client;
    }

    /**
     * The first call builds the client, and so does a call with another token than the client's,
     * such as the one stored when the account is linked again.
     */
    public static void init(String accessToken) {
        if (client == null || !accessToken.equals(token)) {
            token = accessToken;
            // The setting "dropbox.server" (e.g. http://127.0.0.1:8080), read at each request,
            // sends the requests for the Dropbox hosts to the stand-in server in stubs/; unset,
            // they go to the real hosts.
            OkHttpClient http = OkHttp3Requestor.defaultOkHttpClientBuilder().addInterceptor(chain -> {
                String server = System.getProperty("dropbox.server");
                if (server == null) {
                    return chain.proceed(chain.request());
                }
                HttpUrl to = HttpUrl.get(server);
                return chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                        .scheme(to.scheme()).host(to.host()).port(to.port()).build()).build());
            }).build();
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(http))
                    .build();

            client = new DbxClientV2(requestConfig, accessToken);
        }
    }
}
