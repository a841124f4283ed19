package unnamed;

import android.content.Context;

import com.calldorado.CalldoradoApplication;
import com.calldorado.ad.AdResultSet;
import com.calldorado.configs.Configs;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Ordered list of ads, sorted after each addAd call. It also remembers the last consumed ad so it
 * can be handed out again when the queue has nothing usable.
 */
public class AdQueue extends ArrayList<AdResultSet> {

    private static final String TAG = "o8Z";
    private final int minAds = 0;

    // these keep the last ad returned from the queue so that we
    // can re-use it if there are no ads available.
    private final int noIndex = -1;
    private int maxSize = 2;
    private long lastConsumeTime = 0;
    private AdResultSet lastConsumedAd = null;
    private boolean reusedLastAd;

    public AdQueue() {
    }

    /**
     * Expired entries are collected first and removed afterwards, because removing inside the
     * for-each loop would throw a ConcurrentModificationException.
     */
    private void removeExpiredAds(Context context) {
        AdQueue expiredAds = new AdQueue();
        for (AdResultSet ad : this) {
            if (ad.o(context)) {
                expiredAds.add(ad);
            }
        }

        ClogLogger.debug(TAG, "removed expired ads=" + expiredAds.size());
        super.removeAll(expiredAds);
    }

    /**
     * Swaps the first entry whose d() is false for the new ad. Returns false and leaves the queue
     * unchanged when every entry has d() true.
     */
    private boolean replaceFirstUnused(final AdResultSet ad) {
        AdQueue target = new AdQueue();

        boolean foundUnused = false;
        for (AdResultSet localAd : this) {
            if (!localAd.d()) {
                foundUnused = true;
                target.add(localAd);
                break;
            }
        }
        if (foundUnused) {
            super.removeAll(target);
            super.add(ad);
        }
        return foundUnused;
    }

    /**
     * Calls c() on the held ad's m() and drops the reference. Any exception is only printed, so
     * the reference is cleared even when c() fails.
     */
    public void destroyLastAd() {
        if (lastConsumedAd != null) {
            try {
                lastConsumedAd.m().c();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lastConsumedAd = null;
        }
    }

    /**
     * Only the remembered last ad is destroyed here; ads still in the queue are kept.
     */
    public void clearIfDisabled(Context context) {
        if (CalldoradoApplication.f(context).D().g().N()) {
            destroyLastAd();
        }
    }

    public boolean containsNoFill() {
        // true if any ad in the queue is unused or has no valid ad response
        for (AdResultSet localAd : this) {
            if ((localAd.d() && localAd.m() != null && !localAd.m().r())
                    || (!localAd.d())) {

                ClogLogger.debug(TAG, "containsNoFillResults: AD IS VALID = " + (localAd.m() != null && localAd.m().r()));
                return true;
            }
        }
        return false;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isReusedAd() {
        return reusedLastAd;
    }

    public void clearAds() {
        // clears the ad queue; lastConsumedAd is not destroyed.
        this.removeAll(this);
    }

    /**
     * Order matters: a reuse within 10 s comes first, then the empty-queue fallback, then the head
     * of the queue. reusedLastAd records which path returned the ad, so read isReusedAd only after
     * this call.
     */
    public AdResultSet consumeAd(final Context context) {
        reusedLastAd = false;
        long currentTime = System.currentTimeMillis();

        ClogLogger.debug(TAG, "CAXX: currentTime = " + currentTime);
        ClogLogger.debug(TAG, "CAXX: lastConsumeAdTimeLng = " + lastConsumeTime);

        // if called again within 10 seconds after it was consumed, return it.
        if (currentTime - lastConsumeTime < 10000 && lastConsumedAd != null && lastConsumedAd.m() != null && lastConsumedAd.m().r()) {
            ClogLogger.debug(TAG, "CAXX: reuse ad consumed within the last 10 seconds");
            ClogLogger.debug(TAG, "CAXX: adkey = " + lastConsumedAd.a() + ", adid = " + lastConsumedAd.f());
            reusedLastAd = true;
            return lastConsumedAd;
        }

        if (isEmpty()) {

            // if there is no ads in the queue, and the last consumed ad has not expired, return it again.
            if (lastConsumedAd != null) {
                if (!lastConsumedAd.o(context) && lastConsumedAd.m() != null && lastConsumedAd.m().r()) {
                    ClogLogger.debug(TAG, "CAXX: reuse ad previously consumed because not expired");
                    ClogLogger.debug(TAG, "CAXX: adkey = " + lastConsumedAd.a() + ", adid = " + lastConsumedAd.f());
                    reusedLastAd = true;
                    return lastConsumedAd;
                } else {
                    ClogLogger.debug(TAG, "CAXX: no ads in queue and recent expired, returning null");
                    reusedLastAd = false;
                    return null;
                }
            } else {
                ClogLogger.debug(TAG, "CAXX: no ads in queue and no recent, returning null");
                reusedLastAd = false;
                return null;
            }
        }
        AdResultSet ad;
        // check if highest prio item is still valid


        ad = (AdResultSet) super.get(0);
        if (ad == null) {

            // if there is no more ads in the queue, return the same as the last call.
            if (lastConsumedAd != null && lastConsumedAd.m() != null && lastConsumedAd.m().r()) {
                if (!lastConsumedAd.o(context)) {
                    ClogLogger.debug(TAG, "CAXX: ad in queue was null, reusing recent ad");
                    ClogLogger.debug(TAG, "CAXX: adkey = " + lastConsumedAd.a() + ", adid = " + lastConsumedAd.f());
                    reusedLastAd = true;
                    return lastConsumedAd;
                } else {
                    ClogLogger.debug(TAG, "CAXX: ad in queue was null and recent expired, returning null");
                    reusedLastAd = false;
                    return null;
                }
            }
        }

        if (ad == null) {
            ClogLogger.debug(TAG, "CAXX: no ads in queue and no recent, returning null");
            reusedLastAd = false;
            return null;
        }

        // The head is removed before the expiry check, so an expired head is dropped even though
        // null is returned.
        super.remove(0);
        if (ad.o(context)) {
            // if the ad we find in the queue is expired, return null.
            ClogLogger.debug(TAG, "CAXX: first ad in queue expired. returning null");
            reusedLastAd = false;
            return null;
        }
        ClogLogger.debug(TAG, "CAXX: first ad in queue valid :-)");

        // The timer starts only when a fresh ad is taken from the queue. Reuses do not extend the
        // 10 s window.
        lastConsumeTime = System.currentTimeMillis();

        // The previous ad is destroyed before it is replaced. Its failures are ignored so the new
        // ad is still returned.
        if (lastConsumedAd != null) {
            ClogLogger.debug(TAG, "CAXX: destroying cached ad.");
            try {
                lastConsumedAd.m().c();

            } catch (Exception e) {
            }

        }
        lastConsumedAd = ad;
        ClogLogger.debug(TAG, "CAXX: adkey = " + ad.a() + ", adtimestamp = " + ad.f());
        reusedLastAd = false;
        return ad;
    }

    public void setMaxSize(int max) {
        this.maxSize = max;
    }

    /**
     * Null ads are ignored. Expired ads are pruned only when the queue already holds something.
     */
    public void addAd(final Context context, final AdResultSet ad) {
        if (ad == null) {
            return;
        }
        if (super.isEmpty()) {
            super.add(ad);
        } else {
            // remove expired ad here
            removeExpiredAds(context);
            if (super.size() < maxSize) {
                // add ad and sort it
                super.add(ad);
            } else { // super.size() >= maxSize
                // replace first unused or lowest prio ad
                if (!replaceFirstUnused(ad)) { // replace first unused if success else lowest prio ad

                    // find index of lowest prio ad
                    int targetIndex = noIndex;
                    // The loop keeps the last index whose g() is at least the new ad's g(). If no
                    // entry qualifies, the new ad is dropped.
                    for (int i = 0; i < size(); i++) {
                        AdResultSet indexAd = get(i);
                        if (ad.g() <= indexAd.g()) {
                            targetIndex = i;
                        }
                    }
                    if (targetIndex != noIndex) {
                        super.remove(targetIndex);
                        super.add(ad);
                    }
                }
            }
            Collections.sort(this);
        }
    }

    /**
     * Maps the config value to a capacity: 0 gives 1, 1 gives 2, and any other value gives 99.
     */
    public void updateMaxSize(Configs configs) {
        int sizeType = configs.k().o();
        if (sizeType == 0) {
            setMaxSize(1);
        } else if (sizeType == 1) {
            setMaxSize(2);
        } else {
            // if neither 0 nor 1 (whole int-range as default)
            setMaxSize(99);
        }
    }

    /**
     * True only for an entry that has d() and i() set and whose m() is non-null and reports r().
     */
    public boolean hasPlayableAd() {
        for (AdResultSet adResultSet : this) {
            if (adResultSet.d()) {
                if (adResultSet.i() && adResultSet.m() != null && adResultSet.m().r()) {
                    return true;
                }
            }
        }
        return false;
    }
}
