/*
 * Returns an empty list for any period and input list, so no stream keys are ever reported.
 */
package unnamed;

import com.google.android.exoplayer2.source.MediaPeriod;

import java.util.Collections;
import java.util.List;

public abstract class MediaPeriodStreamKeys 
{
    public static List getStreamKeys(MediaPeriod mediaPeriod, List list) 
    {
        return Collections.emptyList();
    }
}
