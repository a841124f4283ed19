/*
 * Static helper returning the collection that multimap.a yields for the key.
 */
package unnamed;

import com.applovin.exoplayer2.common.a.ap;

import java.util.Collection;

public abstract class MultimapUtil {
  public static Collection getValues(ap multimap, Object key) {
    return multimap.a(key);
  }
}
