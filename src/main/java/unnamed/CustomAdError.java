/*
 * AdError subclass built from an error code and a message.
 */
package unnamed;

import com.facebook.ads.AdError;

public class CustomAdError extends AdError {
    public CustomAdError(int errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
