/*
 * Static wrappers over a Guava SortedSetMultimap. get returns the set view for a key, while
 * removeAll and replaceValues return the values previously stored under it. The Collection-typed
 * variants delegate to the Set-typed ones, so both forms behave identically.
 */
package unnamed;

import com.google.common.collect.SortedSetMultimap;

import java.util.Collection;
import java.util.Set;

public abstract class SortedSetMultimapViews 
{
    public static Set getSortedValues(SortedSetMultimap multimap, Object key) 
    {
        return multimap.get(key);
    }

    public static Set removeSortedValues(SortedSetMultimap multimap, Object key) 
    {
        return multimap.removeAll(key);
    }

    public static Set replaceSortedValues(SortedSetMultimap multimap, Object key, Iterable values) 
    {
        return multimap.replaceValues(key, values);
    }

    public static Collection getValues(SortedSetMultimap multimap, Object key) 
    {
        return getSortedValues(multimap, key);
    }

    public static Collection removeValues(SortedSetMultimap multimap, Object key) 
    {
        return removeSortedValues(multimap, key);
    }

    public static Collection replaceValues(SortedSetMultimap multimap, Object key, Iterable values) 
    {
        return replaceSortedValues(multimap, key, values);
    }
}
