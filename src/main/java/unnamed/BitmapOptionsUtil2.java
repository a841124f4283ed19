/*
 * Writes the given config into outConfig, mutating the options object the caller passed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapOptionsUtil2 
{
    public static void setOutputConfig(BitmapFactory.Options options, Bitmap.Config config) 
    {
        options.outConfig = config;
    }
}
