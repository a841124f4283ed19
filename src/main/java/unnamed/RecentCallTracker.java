/*
 * Decides, for one phone number, whether a repeated-call pattern should trigger showing an ad.
 * shouldShow is the entry point: it returns false during a five-hour cooldown after the last show,
 * then reloads the past week of call log entries for the number into incoming and outgoing lists,
 * reads and adjusts a persisted show count, and only then runs checkCallPattern. A match records
 * the matching incoming call, stamps the show time and raises the count, all stored through
 * configs.b().
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class RecentCallTracker {
    private static final String TAG = "oJ2";
    /**
     * Reloaded from configs.b().C() in shouldShow and written back through X, so the stored value
     * is the source of truth.
     */
    private int shownCount;
    private Context context;
    /**
     * Both lists are refilled by loadCallLogs and read by checkCallPattern, so loadCallLogs must
     * run first.
     */
    private ArrayList<CallLogHolder> outgoingCalls = new ArrayList<>();
    private ArrayList<CallLogHolder> incomingCalls = new ArrayList<>();
    /**
     * Set only when checkCallPattern matches; otherwise it keeps its previous value, null at
     * first.
     */
    private CallLogHolder lastCallHolder;
    private String number;
    private boolean enabled;
    private Configs configs;


    /**
     * configs comes from CalldoradoApplication.f(context).D(); the number given here is the only
     * one queried.
     */
    public RecentCallTracker(Context context, String number, boolean enabled) {
        this.context = context;
        this.number = number;
        this.enabled = enabled;
        configs = CalldoradoApplication.f(context).D();
    }

    private void loadCallLogs() {

        // Clearing, rather than appending, means each shouldShow pass sees only the latest query
        // results.
        if (outgoingCalls != null) {
            outgoingCalls.clear();
        }
        if (incomingCalls != null) {
            incomingCalls.clear();
        }

        String[] projection = new String[]{
                CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.DATE,

                CallLog.Calls.TYPE
        };

        Cursor cursor;
        Calendar calendar = Calendar.getInstance();
        String toDate = String.valueOf(calendar.getTimeInMillis());
        // The window runs from now back seven days; e.g. now = 1,000,000,000 ms gives fromDate =
        // 1,000,000,000 - 604,800,000 = 395,200,000.
        calendar.add(Calendar.DAY_OF_YEAR, -7);

        String fromDate = String.valueOf(calendar.getTimeInMillis());
        ClogLogger.debug(TAG, "fromDate = " + toDate + "toDate = " + fromDate);


        // Matches the exact stored number string, newest first; SQL BETWEEN includes both date
        // bounds.
        cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.DATE + " BETWEEN ? AND ?" + " AND " + CallLog.Calls.NUMBER + " = ?", new String[]{fromDate, toDate, number}, CallLog.Calls.DATE + " DESC"
        );

        if (cursor != null) {

            ClogLogger.debug(TAG, "Cursor not null");
            int date = cursor.getColumnIndex(CallLog.Calls.DATE);

            int nameIndex;

            nameIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
            int type;

            type = cursor.getColumnIndex(CallLog.Calls.TYPE);


            if (cursor.moveToFirst()) {

                do {
                    int callType = cursor.getInt(type);
                    // Maps platform types to internal codes: 1 incoming, 2 outgoing, 3 missed or
                    // rejected, 0 blocked or anything else.
                    switch (callType) {

                        case CallLog.Calls.INCOMING_TYPE:
                            callType = 1;
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            callType = 2;
                            break;
                        case CallLog.Calls.MISSED_TYPE:
                            callType = 3;
                            break;
                        case CallLog.Calls.REJECTED_TYPE:
                            callType = 3;
                            break;
                        case CallLog.Calls.BLOCKED_TYPE:
                            callType = 0;
                            break;
                        default:
                            callType = 0;
                            break;
                    }


                    String name = cursor.getString(nameIndex);
                    if (name == null) {
                        name = "";
                    }
                    CallLogHolder cardCallLogHolder = new CallLogHolder();
                    cardCallLogHolder.setName(name);
                    // Every holder gets the tracked number rather than a column value, so all
                    // entries share one number.
                    cardCallLogHolder.setNumber(number);
                    cardCallLogHolder.setDate(cursor.getLong(date));
                    ClogLogger.info(TAG,"cardCallLogHolder=" + cardCallLogHolder.toString());
                    // Missed and rejected calls (code 3) join the outgoing list; code 0 entries go
                    // into neither list.
                    if (callType == 2 || callType == 3) {
                        outgoingCalls.add(cardCallLogHolder);
                    } else if (callType == 1) {
                        incomingCalls.add(cardCallLogHolder);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
        ClogLogger.debug(TAG, "outgoingCalls size = " + outgoingCalls.size());
        ClogLogger.debug(TAG, "incomingCalls size = " + incomingCalls.size());

    }

    private boolean checkCallPattern() {

        boolean showAd = false;
        HashMap<String, Integer> outgoing = new HashMap();
        HashMap<String, Integer> incoming = new HashMap();
        List<String> suspicious = new ArrayList<>();
        List<String> banned = new ArrayList<>();

        // both directions need at least 5 calls within the last week
        if (incomingCalls.size() >= 5 && outgoingCalls.size() >= 5) {

            for (CallLogHolder outgoingCall : outgoingCalls) {
                // A call dated within the last 60 minutes bans its number: it leaves suspicious
                // and the outgoing counts, and later entries for it are skipped. Minutes are
                // truncated, so a call 60 min 59 s old still counts as within.
                if (outgoingCall.getDate() > 0 && isWithinMinutes(Calendar.getInstance().getTimeInMillis(), outgoingCall.getDate(), 60)) {
                    ClogLogger.debug(TAG, " Banned = " + outgoingCall.getNumber());
                    if (!banned.contains(outgoingCall.getNumber())) {
                        if (suspicious.contains(outgoingCall.getNumber())) {
                            suspicious.remove(outgoingCall.getNumber());
                        }

                        if (outgoing.containsKey(outgoingCall.getNumber())) {
                            outgoing.remove(outgoingCall.getNumber());
                        }

                        banned.add(outgoingCall.getNumber());
                    }

                    continue;
                }
                if (outgoingCall.getNumber() != null && !outgoingCall.getNumber().isEmpty() && !banned.contains(outgoingCall.getNumber())) {

                    if (outgoing.containsKey(outgoingCall.getNumber())) {
                        // Counting starts at 1 on first sight, so the fifth outgoing call gives
                        // count 5 and the number becomes suspicious exactly once.
                        int count = outgoing.get(outgoingCall.getNumber()) + 1;
                        outgoing.put(outgoingCall.getNumber(), count);

                        if (count == 5) {
                            suspicious.add(outgoingCall.getNumber());
                        }
                    } else {
                        outgoing.put(outgoingCall.getNumber(), 1);
                    }
                }
            }


            if (suspicious.size() > 0) {
                // Incoming calls are counted only for suspicious numbers, with the same
                // first-sight-equals-1 counting.
                for (CallLogHolder incomingCall : incomingCalls) {
                    if (incomingCall.getNumber() != null && !incomingCall.getNumber().isEmpty() && suspicious.contains(incomingCall.getNumber())) {
                        if (incoming.containsKey(incomingCall.getNumber())) {
                            int count = incoming.get(incomingCall.getNumber()) + 1;
                            incoming.put(incomingCall.getNumber(), count);

                            // showAd limits each pass to one match: the fifth incoming call is
                            // recorded, the show time is stored via k, and shownCount is raised
                            // and stored via X.
                            if (!showAd && count == 5) {

                                lastCallHolder = incomingCall;

                                configs.b().k(Calendar.getInstance().getTimeInMillis());
                                showAd = true;
                                shownCount++;
                                configs.b().X(shownCount);
                            }
                        } else {
                            incoming.put(incomingCall.getNumber(), 1);
                        }
                    }
                }

            }
        }

        // The stored count is written back on every pass.
        configs.b().X(shownCount);
        return showAd;
    }


    /**
     * True when first minus second, truncated to whole minutes, is at most minutes; a negative
     * difference also counts. E.g. a 299.9-minute gap truncates to 299, within 300.
     */
    private boolean isWithinMinutes(long first, long second, int minutes) {
        Calendar timeNow = Calendar.getInstance();
        timeNow.getTimeInMillis();

        long firstTime = first;
        long secondTime = second;

        long mins = (firstTime - secondTime) / (60 * 1000);

        boolean withinTimeFrame = mins <= minutes;
        return withinTimeFrame;
    }

    /**
     * Null until checkCallPattern has matched at least once on this instance.
     */
    public CallLogHolder getLastCallHolder() {
        return lastCallHolder;
    }

    public boolean shouldShow() {
        // Cooldown of 5 * 60 = 300 minutes from the stored show time; inside it nothing is
        // queried.
        long lastShown = configs.b().H();
        if (lastShown > 0 && isWithinMinutes(Calendar.getInstance().getTimeInMillis(), lastShown, 5 * 60)) {
            return false;
        }

        loadCallLogs();

        // Any in-memory count is discarded in favour of the stored one.
        shownCount = configs.b().C();
        ClogLogger.debug(TAG, "shownCount = " + shownCount);
        // Two or more recorded shows set the flag through h(true).
        if (shownCount >= 2) {
            configs.b().h(true);
        }
        // While k0() is true the pass only takes one off the count and stores it, clearing the h
        // flag at zero; e.g. stored 2 becomes 1 with the flag kept, stored 1 becomes 0 with it
        // cleared.
        if (configs.b().k0()) {

            ClogLogger.debug(TAG, "Timeout ");
            shownCount--;
            ClogLogger.debug(TAG, "shownCount in timeout = " + shownCount);
            if (shownCount == 0) {
                configs.b().h(false);
            }
            configs.b().X(shownCount);
            return false;
        }

        // Reached only outside the cooldown and when k0() is false.
        return checkCallPattern();
    }
}
