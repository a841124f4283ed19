/*
 * Casts an untyped object to JobServiceEngine; a value of another type throws ClassCastException.
 */
package unnamed;

import android.app.job.JobServiceEngine;

public abstract class JobServiceEngineCompat {

    public static JobServiceEngine asJobServiceEngine(Object jobServiceEngine) {
        return (JobServiceEngine) jobServiceEngine;
    }
}
