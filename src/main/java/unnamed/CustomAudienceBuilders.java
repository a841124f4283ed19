/*
 * Static helper that returns a fresh, empty builder for a join-custom-audience request.
 */
package unnamed;

import android.adservices.customaudience.JoinCustomAudienceRequest;

public abstract class CustomAudienceBuilders {
  public static JoinCustomAudienceRequest.Builder newJoinRequestBuilder() {
    return new JoinCustomAudienceRequest.Builder();
  }
}
