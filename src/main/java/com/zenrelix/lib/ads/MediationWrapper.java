/*
 * Gives the app its mediation settings with defaults applied, and decides when to refresh them.
 * getMediationData reads the stored data and replaces an out-of-range provider index or empty
 * keywords with the values passed to the constructor. getNewMediationData starts
 * MediationUpdateService only when the stored save time is missing or old enough and the network
 * is OK; the one-argument form waits 8 hours.
 */
package com.zenrelix.lib.ads;

import android.content.Context;
import android.text.TextUtils;

import com.zenrelix.lib.util.NetworkUtils;

public class MediationWrapper {

    public final String appKeyword;
    public int publisherCount = 1;
    public int defaultPublisher = 0;
    public String defaultKeywords = "Android application";
    private static final long HOURS_BETWEEN_UPDATES = 8;

    // appKeyword: identifies the app when requesting mediation data
    // publishers count is how many ad providers we use
    // defaultPublisher index if mediation URL returns a negative publisher index or index greater
    // or equal to publisherCount
    // defaultKeywords: used if no keywords are stored
    public MediationWrapper(String appKeyword, int publisherCount, int defaultPublisher, String defaultKeywords){
        this.appKeyword = appKeyword;
        this.publisherCount = publisherCount;
        // A negative default is ignored and 0 is kept, so the fallback index is never below zero;
        // publisherCount itself is not checked.
        if (defaultPublisher >= 0) {
            this.defaultPublisher = defaultPublisher;
        }
        if(!TextUtils.isEmpty(defaultKeywords)) {
            this.defaultKeywords = defaultKeywords;
        }
    }

    public MediationData getMediationData(Context context) {
        MediationData mediationData = MediationSettingsHolder.getMediationData(context);

        if (mediationData.provider < 0) {
            mediationData.provider = defaultPublisher;
        }

        // For example, with publisherCount 3, a stored -1 or 3 becomes defaultPublisher, while 2
        // is kept.
        if (mediationData.provider >= publisherCount) {
            mediationData.provider = defaultPublisher;
        }

        if(TextUtils.isEmpty(mediationData.keywords)) {
            mediationData.keywords = defaultKeywords;
        }

        return mediationData;

    }

    /**
     * This works like the one-argument form but with a caller-chosen interval; 0 makes any saved
     * time that is not in the future count as stale.
     */
    public void getNewMediationData(Context context, long hoursBetweenUpdates) {
        final boolean newDataRequired = newDataRequred(context, hoursBetweenUpdates);

        if (!(newDataRequired && NetworkUtils.isNetworkOK(context))) {
            return;
        }

        MediationUpdateService.runThisService(context, appKeyword);
    }

    public void getNewMediationData(Context context) {
        final boolean newDataRequired = newDataRequred(context, HOURS_BETWEEN_UPDATES);

        if (!(newDataRequired && NetworkUtils.isNetworkOK(context))) {
            return;
        }

        MediationUpdateService.runThisService(context, appKeyword);
    }

    private boolean newDataRequred(Context context, long hoursBetweenUpdates) {
        boolean needsUpdate = true;
        long timeDifference;

        long updateDate = MediationSettingsHolder.getKeywordsDate(context);
        if (updateDate > 0) {
            // no stored update date means data was never fetched
            timeDifference = System.currentTimeMillis() - updateDate;
            // Integer division rounds down, so 7 h 59 min counts as 7 hours and, with the 8-hour
            // default, does not trigger a fetch. A clock set back gives negative hours, which also
            // skips the update.
            long hours = timeDifference / (1000 * 60 * 60);
            if (hoursBetweenUpdates > hours) {
                needsUpdate = false;
            }
        }

        return needsUpdate;
    }

}
