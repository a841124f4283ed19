package unnamed;

import com.google.common.collect.SortedMapDifference;

import java.util.Map;

/**
 * Static forwarders to the difference's accessors: differing entries, common entries, left-only
 * entries and right-only entries.
 */
public abstract class SortedMapDifferenceUtil {
  public static Map differingEntries(SortedMapDifference difference) {
    return difference.entriesDiffering();
  }

  public static Map commonEntries(SortedMapDifference difference) {
    return difference.entriesInCommon();
  }

  public static Map onlyOnLeftEntries(SortedMapDifference difference) {
    return difference.entriesOnlyOnLeft();
  }

  public static Map onlyOnRightEntries(SortedMapDifference difference) {
    return difference.entriesOnlyOnRight();
  }
}
