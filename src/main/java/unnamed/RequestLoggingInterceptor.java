/*
 * OkHttp interceptor that refuses to send when the device has no connected network. When an
 * application-level flag is on, it also logs each request body, the response time, headers and
 * body. Logging reads the response body, so the response is rebuilt with a fresh copy of the body
 * before it is returned.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calldorado.CalldoradoApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class RequestLoggingInterceptor implements Interceptor {

    private static final String TAG = RequestLoggingInterceptor.class.getSimpleName();

    private Context context;

    public RequestLoggingInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        // Checked first, so an offline device fails with NoInternetException before the chain is
        // called.
        if (!isNetworkConnected()) {
            throw new NoInternetException();
        }

        if (CalldoradoApplication.f(context)
                .D().g().N()) {
            Request request = chain.request();
            // Marks whether chain.proceed has been reached. An exception before that, such as
            // while copying the request body, falls back to an unlogged call. An exception after
            // it is rethrown as an IOException, so the request is not sent a second time.
            boolean proceeded = false;
            Response response = null;

            try {
                long t1 = System.nanoTime();
                ClogLogger.debug(TAG, String.format("--> Sending request %s", request.url()));

                Buffer buffer = new Buffer();
                // The body is copied into a Buffer for logging. A request without a body makes
                // this throw, which leads into the fallback path.
                request.body().writeTo(buffer);
                String requestBodyString = buffer.readUtf8();
                ClogLogger.debug(TAG, "Req body " + requestBodyString);

                proceeded = true;
                response = chain.proceed(request);
                long t2 = System.nanoTime();
                // The nanoTime difference divided by 1e6 gives milliseconds; for example,
                // 12,500,000 ns is logged as 12.5ms.
                ClogLogger.debug(TAG, String.format("<-- Received response for %s in %.1fms%n%s",
                                response.request().url(), (t2 - t1) / 1e6d, response.headers())
                );

                MediaType contentType = response.body().contentType();
                // string() reads the whole body and closes it, which is why a new body is built
                // below.
                String bodyString = response.body().string();
                ClogLogger.debug(TAG, "Res body: " + bodyString + ", code: " + response.code());

                response.isSuccessful();

                // The body was consumed above, so the response gets a fresh copy of it
                ResponseBody body = ResponseBody.create(contentType, bodyString);
                return response.newBuilder()
                        .body(body)
                        .build();
            } catch (Exception e) {
                e.printStackTrace();
                if (proceeded) {
                    // The original body is closed before the failure is passed on.
                    if (response != null && response.body() != null) {
                        response.body().close();
                    }
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
                return chain.proceed(chain.request().newBuilder().build());

            }
        } else {
            // With logging off, the request passes through as a rebuilt copy with no other change.
            return chain.proceed(chain.request().newBuilder().build());
        }
    }

    /**
     * Returns false when there is no active network or when the active one is not connected.
     */
    public boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

}
