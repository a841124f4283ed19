/*
 * Static bridge that passes a key to the given z object's a method and returns its collection.
 */
package unnamed;

import com.applovin.exoplayer2.common.a.z;

import java.util.Collection;

public abstract class MultimapValues 
{
    public static Collection getValues(z multimap, Object key) 
    {
        return multimap.a(key);
    }
}
