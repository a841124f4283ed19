/*
 * Returns a fresh CallScreeningService.CallResponse.Builder for the caller to configure and build.
 */
package unnamed;

import android.telecom.CallScreeningService;

public abstract class CallResponseBuilders {
    public static CallScreeningService.CallResponse.Builder createCallResponseBuilder() {
        return new CallScreeningService.CallResponse.Builder();
    }
}
