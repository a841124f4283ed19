/*
 * Holds fixed lists of app package names and answers membership queries against them. Lookups are
 * exact, case-sensitive string matches, and a null name returns false. The lists and sets are
 * built once when the class loads and never change.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class KnownAppPackages {
    private static final List<String> WHITELIST_PACKAGES = Arrays.asList(
            "com.ciamedia.caller.id",
            "com.adaffix.publisher.tr.android",
            "com.ciamedia.arayan.cia.engelle",
            "com.kim.ariyor.arayan.telefon.engelle"
    );

    private static final List<String> BLOCKER_PACKAGES = Arrays.asList(
            "com.sappalodapps.callblocker",
            "embware.phoneblocker",
            "com.cia.android",
            "com.calldorado.cia.glb.android",
            "com.calldorado.publisher.tr.android",
            "com.ciamedia.findmultieclipse",
            "com.ciamedia.finddifferences",
            "com.ciamedia.demo.calldorado",
            "com.badharry.speeddialer",
            "com.calldorado.manhattan"
    );

    private static final List<String> RECORDER_PACKAGES = Arrays.asList(
            "com.zenrelix.call.blocker.caller.id.callmaster",
            "com.zenrelix.callu",
            "com.zenrelix.callrecorder",
            "com.zenrelix.call.recorder.callsbox"
    );

    /**
     * Sets copied from the lists at class load, giving constant-time lookups.
     */
    private static final Set<String> blockerPackageSet = new HashSet<>(BLOCKER_PACKAGES);

    private static final Set<String> whitelistPackageSet = new HashSet<>(WHITELIST_PACKAGES);

    /**
     * Linear search over the four-entry list.
     */
    public static boolean isRecorderPackage(String pckg) {
        return RECORDER_PACKAGES.contains(pckg);
    }

    /**
     * Set lookup, so the cost does not depend on the size of the whitelist.
     */
    public static boolean isWhitelistedPackage(String pckg) {
        return whitelistPackageSet.contains(pckg);
    }
}
