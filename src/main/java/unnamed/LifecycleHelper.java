/*
 * Returns the owner's lifecycle through getLifecycle, so a null owner throws NullPointerException.
 */
package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

public abstract class LifecycleHelper {

    /**
     * Reads the owner's lifecycle through getLifecycle.
     */
    public static Lifecycle getLifecycle(LifecycleRegistryOwner lifecycleOwner) {
        return lifecycleOwner.getLifecycle();
    }
}
