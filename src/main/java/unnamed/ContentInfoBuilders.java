/*
 * Static helper returning a new ContentInfo builder seeded from an existing payload.
 */
package unnamed;

import android.view.ContentInfo;

public abstract class ContentInfoBuilders {
  public static ContentInfo.Builder newContentInfoBuilder(ContentInfo payload) {
    return new ContentInfo.Builder(payload);
  }
}
