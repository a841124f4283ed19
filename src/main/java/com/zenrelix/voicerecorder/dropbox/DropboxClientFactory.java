package com.zenrelix.voicerecorder.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton holder for the DbxClientV2 instance. It is lazily, but
 * only manually, initialized through init().
 */
public class DropboxClientFactory {

    private static DbxClientV2 client;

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
     * Only the first call builds the client. Later calls keep the first token even if a different
     * one is passed.
     */
    public static void init(String accessToken) {
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("ID")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            client = new DbxClientV2(requestConfig, accessToken);
        }
    }
}
