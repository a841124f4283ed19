package unnamed;

import com.google.common.collect.SortedMapDifference;

import java.util.Map;

/**
 * Static forwarders to the difference's _2 accessors: differing entries, common entries, left-only
 * entries and right-only entries.
 */
public abstract class SortedMapDifferenceUtil {
  public static Map differingEntries(SortedMapDifference difference) {
    return difference.entriesDiffering_2();
  }

  public static Map commonEntries(SortedMapDifference difference) {
    return difference.entriesInCommon_2();
  }

  public static Map onlyOnLeftEntries(SortedMapDifference difference) {
    return difference.entriesOnlyOnLeft_2();
  }

  public static Map onlyOnRightEntries(SortedMapDifference difference) {
    return difference.entriesOnlyOnRight_2();
  }
}
