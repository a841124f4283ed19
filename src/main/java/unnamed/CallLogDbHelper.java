/*
 * Keeps one row per phone number in a local SQLite table, holding a shown count, a timestamp, an
 * after-call timestamp and a name, and answers time-window questions about them. Each setter is an
 * UPDATE keyed on the number, so it changes nothing and returns false until insertCallLog has
 * created that row; hasNumber tells which case applies. The 24-hour check reads time_stamp and the
 * 30-minute check reads shown_on_aftercall, so each window is driven by its own setter.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallLogDbHelper extends SQLiteOpenHelper {

    private static CallLogDbHelper instance;

    public CallLogDbHelper(Context context) {
        super(context, "cdocalllogdb", null, 1);
    }

    public static synchronized CallLogDbHelper getInstance(Context context) {

        if (instance == null) {
            instance = new CallLogDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // phonenumber is the primary key, so a number has at most one row; the time columns are
        // compared later as millisecond differences.
        db.execSQL("CREATE TABLE tbl_call_log (phonenumber TEXT PRIMARY KEY, shown_count INTEGER, time_stamp INTEGER, shown_on_aftercall INTEGER, call_log_name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    // Returns true if phonenumber exists in db, returns false otherwise

    public boolean hasNumber(String phonenumber) {

        boolean retval = false;
        SQLiteDatabase db = getReadableDatabase();
        ClogLogger.debug("CallLogDbHelper", "Phonenumber = " + phonenumber);
        Cursor c = db.rawQuery("SELECT * FROM tbl_call_log WHERE phonenumber = ?", new String[]{phonenumber});
        try {
            if (c != null) {
                ClogLogger.debug("CallLogDbHelper", "cursor count = " + c.getCount());
                if (c.getCount() >= 1) {
                    retval = true;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        ClogLogger.debug("CallLogDbHelper", "Number exists = " + retval);
        return retval;

    }


    /**
     * Returns the new row id, or -1 when the insert fails, which includes a number that already
     * has a row.
     */
    public long insertCallLog(String phonenumber, int shownCount, long timestamp, long shownOnAftercall, String calllogName) {

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("phonenumber", phonenumber);

        values.put("shown_count", shownCount);
        values.put("time_stamp", timestamp);

        values.put("shown_on_aftercall", shownOnAftercall);

        values.put("call_log_name", calllogName);

        long id = db.insert("tbl_call_log", null, values);

        return id;
    }

    /**
     * Returns 0 both when the number has no row and when its count is 0; hasNumber is needed to
     * tell these apart.
     */
    public int getShownCount(String phonenumber) {
        int retval = 0;
        int retCount = 0;


        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT shown_count FROM tbl_call_log WHERE phonenumber = ?";

        Cursor c = db.rawQuery(sql, new String[]{phonenumber});
        int shown_count = c.getColumnIndex("shown_count");
        try {
            if (c.moveToFirst()) {
                retCount = c.getInt(shown_count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();

        }


        retval = retCount;

        return retval;
    }


    /**
     * Overwrites the count with the given value rather than adding to it, so an increment must be
     * read, added and written back.
     */
    public boolean setShownCount(String phonenumber, int shownCount) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        int time = shownCount;
        ClogLogger.debug("CallLogDbHelper", "Time shown = " + time);


        values.put("shown_count", time);

        return db.update("tbl_call_log", values, "phonenumber = ?", new String[]{phonenumber}) > 0;
    }


    /**
     * True once newdate is at least 24 whole hours after the stored time_stamp. Example: stored
     * 1,000,000 and newdate 87,400,000 differ by 86,400,000 ms, exactly 24 hours, so true; one
     * millisecond less gives 23 hours and false. With no row the stored time counts as 0.
     */
    public boolean isStampExpired(String phonenumber, long newdate) {
        boolean retval = false;
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT time_stamp FROM tbl_call_log WHERE phonenumber = ?", new String[]{phonenumber});

        long timestamp = 0;
        try {
            if (c != null) {

                int time_stamp = c.getColumnIndex("time_stamp");
                if (c.moveToFirst()) {
                    timestamp = c.getLong(time_stamp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        ClogLogger.debug("CallLogDbHelper", "STAMP newdate  = " + newdate);
        ClogLogger.debug("CallLogDbHelper", "STAMP currentDate  = " + timestamp);


        long diff = newdate - timestamp;

        ClogLogger.debug("CallLogDbHelper", "Diff = " + diff);

        if (diff > 0) {

            // Minutes are derived only for logging; the decision uses whole hours, truncated by
            // integer division.
            long min = diff / (60 * 1000);

            ClogLogger.debug("CallLogDbHelper", "minutes = " + min);

            long hour = diff / (60 * 60 * 1000);

            ClogLogger.debug("CallLogDbHelper", "hours = " + hour);

            if (hour >= 24) {
                retval = true;
            }
        }

        return retval;
    }


    /**
     * Sets time and count in one UPDATE, which restarts the 24-hour window read by isStampExpired.
     */
    public boolean updateTimeStamp(String phonenumber, long timestamp, int shownCount) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time_stamp", timestamp);
        values.put("shown_count", shownCount);

        return db.update("tbl_call_log", values, "phonenumber = ?", new String[]{phonenumber}) > 0;
    }

    /**
     * Returns an empty name when the number has no row.
     */
    public String getCallLogName(String phonenumber) {

        String name = "";

        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT call_log_name FROM tbl_call_log WHERE phonenumber = ?", new String[]{phonenumber});

        try {
            if (c != null) {
                int call_log_name = c.getColumnIndex("call_log_name");

                if (c.moveToFirst()) {
                    name = c.getString(call_log_name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();

        }
        return name;
    }

    public boolean setCallLogName(String phonenumber, String name) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        ClogLogger.debug("CallLogDbHelper", "Name = " + name);
        values.put("call_log_name", name);

        return db.update("tbl_call_log", values, "phonenumber = ?", new String[]{phonenumber}) > 0;
    }

    /**
     * Records the time that isAftercallWithinRange checks; it leaves time_stamp, and so
     * isStampExpired, untouched.
     */
    public boolean setShownOnAftercall(String phonenumber, long timestamp) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("shown_on_aftercall", timestamp);


        return db.update("tbl_call_log", values, "phonenumber = ?", new String[]{phonenumber}) > 0;
    }

    /**
     * False when the number has no row; otherwise defers to isTimeInRange with the stored
     * after-call time.
     */
    public boolean isAftercallWithinRange(String phonenumber, long newDate) {
        boolean retval = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT shown_on_aftercall FROM tbl_call_log WHERE phonenumber = ?", new String[]{phonenumber});
        try {
            if (c != null) {
                int shown_on_aftercall = c.getColumnIndex("shown_on_aftercall");
                if (c.moveToFirst()) {
                    retval = isTimeInRange(c.getLong(shown_on_aftercall), newDate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return retval;
    }


    /**
     * True when newDate is at most 30 whole minutes after currentDate: a gap of 30 minutes 59
     * seconds truncates to 30 and counts, while 31 minutes does not. A newDate earlier than
     * currentDate gives a negative difference and also counts as in range.
     */
    private boolean isTimeInRange(long currentDate, long newDate) {
        boolean inRange = false;


        long diff = newDate - currentDate;

        ClogLogger.debug("CallLogDbHelper", "checkTime newdate  = " + newDate);
        ClogLogger.debug("CallLogDbHelper", "checkTime currentDate  = " + currentDate);
        ClogLogger.debug("CallLogDbHelper", "checkTime diff  = " + diff);


        long min = diff / (60 * 1000);

        ClogLogger.debug("CallLogDbHelper", "checkTime min  = " + min);

        if (min <= 30) {
            inRange = true;
        }

        ClogLogger.debug("CallLogDbHelper", "inRange = " + inRange);

        return inRange;
    }


}
