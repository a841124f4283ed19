/*
 * Returns the Guava elementSet view of a sorted multiset, typed either as Set or as SortedSet.
 */
package unnamed;

import com.google.common.collect.SortedMultiset;

import java.util.Set;
import java.util.SortedSet;

public abstract class SortedMultisetViews {
    public static Set toElementSet(SortedMultiset multiset) {
        return multiset.elementSet();
    }

    public static SortedSet toSortedElementSet(SortedMultiset multiset) {
        return multiset.elementSet();
    }
}
