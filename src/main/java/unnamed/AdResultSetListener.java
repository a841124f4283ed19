/*
 * Callback interface that receives an AdResultSet through onAdLoaded.
 */
package unnamed;

import com.calldorado.ad.AdResultSet;

public interface AdResultSetListener {
    void onAdLoaded(AdResultSet adResultSet);
}
