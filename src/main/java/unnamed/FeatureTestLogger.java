/*
 * Reads an int through the given object's a() and writes it to the debug log.
 */
package unnamed;

import android.util.Log;

import com.applovin.impl.sdk.utils.n;

public abstract class FeatureTestLogger {

    public static void logDummyInteger(n instance) {
        int value = instance.a();
        Log.d("Java8FeatureTest", "Java 8 Default method feature test getDummyInteger(): " + value);
    }
}
