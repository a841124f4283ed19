/*
 * Stores statistics events and active-user timestamps in a local SQLite file, "stats.db", through
 * one shared helper instance. Events are inserted one at a time, read back as vxY lists (all, by
 * row limit, or within a byte budget), counted in total or per event name, and removed by id or by
 * age. Active-user timestamps come first from Configs and fall back to the single active_users row
 * seeded at creation. Each read method stores the handle it opens in the database field, which
 * closeDb later closes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calldorado.CalldoradoApplication;
import com.calldorado.configs.Configs;
import com.calldorado.stats.vxY;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatsDatabase extends SQLiteOpenHelper {

    private static final String TAG = "H_U";
    /**
     * Created once by getInstance and kept in this static field, holding the context passed on
     * that first call.
     */
    private static StatsDatabase instance;
    private Context context;

    /**
     * Yields one row per distinct event name with the number of rows carrying it, e.g. three
     * "open" rows and one "close" row give ("open", 3) and ("close", 1), in an order the query
     * does not fix.
     */
    private String eventCountQuery ="select distinct(event), count(event) from events group by event";

    /**
     * Overwritten by every read method with the handle it just opened, so closeDb acts only on the
     * most recently obtained one.
     */
    private SQLiteDatabase database;

    private StatsDatabase(Context context) {
        super(context, "stats.db", null, 1);
        this.context = context;
    }

    /**
     * The method is already synchronized, so the inner check runs under the same lock; later calls
     * return the first instance whatever context they pass.
     */
    public static synchronized StatsDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (StatsDatabase.class) {
                if (instance == null) {
                    instance = new StatsDatabase(context);
                }
            }
        }
        return instance;
    }


    /**
     * Ensures active_users has a row with _id 1 holding zeros in all four columns; if the row is
     * found it returns early, and if the lookup throws the insert is still attempted.
     */
    private void initActiveUsers(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = null;
        boolean hasAlreadyData = false;
        try {
            if (sqLiteDatabase != null) {
                cursor =
                        sqLiteDatabase.rawQuery("Select * from " + "active_users" + " where _id" +
                                " = 1", null);

                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        hasAlreadyData = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        if (hasAlreadyData) {
            ClogLogger.debug(TAG, "Column exists already, returning");
            return;
        }
        // No _id is given, so SQLite assigns the next rowid; in the freshly created table that is
        // 1, the row every active_users query reads.
        ClogLogger.debug(TAG, "Creating one column with 0 data");
        ContentValues contentValues = new ContentValues();
        contentValues.put("daily_active", 0);
        contentValues.put("monthly_active", 0);
        contentValues.put("daily_inactive", 0);
        contentValues.put("monthly_inactive", 0);
        try {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.insert("active_users", null, contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }


    }




    /**
     * Runs the grouped query and turns each result row into an EventCount of name and count, both
     * read as strings; a failure is logged and the rows collected so far are returned, an empty
     * list if the query never ran.
     */
    public List<EventCount> getCountedEvents() {

        Cursor cursor = null;
        ClogLogger.debug(TAG, "testGetCountedEvents");
        try {
            database = getReadableDatabase();

        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        try {
            cursor = database.rawQuery(eventCountQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }

        List<EventCount> eventCountList = new ArrayList<>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    eventCountList.add(new EventCount(cursor.getString(0), cursor.getString(1)));
                    ClogLogger.debug(TAG, "cursor.getString(0) = "+cursor.getString(0));
                    ClogLogger.debug(TAG, "cursor.getString(1) = "+cursor.getString(1));

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return eventCountList;

    }

    /**
     * Reads every events row into a vxY, mapping columns by position to the StatsEvent
     * constructor: id, event, timestamp, ad unit, version; errors are logged and the list gathered
     * before them is returned.
     */
    public vxY getAllEvents() {
        String query = "select _id, event, timestamp, ad_unit, cdo_version from events";
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        vxY statsEventArrayList = new vxY();
        try {
            while (cursor.moveToNext()) {
                StatsEvent event = new StatsEvent(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        cursor.getString(4));
                statsEventArrayList.add(event);
            }
            ClogLogger.debug(TAG, statsEventArrayList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return statsEventArrayList;


    }

    /**
     * Same mapping as getAllEvents but capped by SQL LIMIT; the int is concatenated into the query
     * text, so getEventsLimit(50) runs "... from events limit 50".
     */
    public vxY getEventsLimit(int limit) {
        String query = "select _id, event, timestamp, ad_unit, cdo_version from events limit " + limit;
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        vxY statsEventArrayList = new vxY();
        try {
            while (cursor.moveToNext()) {
                StatsEvent event = new StatsEvent(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        cursor.getString(4));
                statsEventArrayList.add(event);
            }

            ClogLogger.debug(TAG, statsEventArrayList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return statsEventArrayList;


    }

    /**
     * Returns the total row count of events, or 0 when no handle could be opened, the query throws
     * or no row comes back.
     */
    public int getEventCount() {
        Cursor cursor = null;
        try {
            database = getReadableDatabase();

        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        try {
            if (database != null) {
                cursor = database.rawQuery("Select COUNT(*) from events", null);
                if (cursor != null && cursor.moveToFirst())
                    return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * @param context in order to get the configs
     * @param idx     will decide which timestamp we need to collect saved here is used ints to
     *                select the correct timestamp
     * @return the wanted timestamp
     */
    public long getActiveUserTimestamp(Context context, int idx) {
        Configs configs = CalldoradoApplication.f(context).D();
        String column = null;
        // idx selects both the config value and the fallback column: 0 daily_active, 1
        // monthly_active, 2 daily_inactive, 3 monthly_inactive; a nonzero config value is returned
        // at once, so the table is read only when the config holds 0.
        switch (idx) {
            case 0:
                long dailyActive = configs.d().B1();
                if (dailyActive != 0)
                    return dailyActive;
                column = "daily_active";
                break;
            case 1:
                long monthlyActive = configs.d().A0();
                if (monthlyActive != 0)
                    return monthlyActive;
                column = "monthly_active";
                break;
            case 2:
                long dailyInactive = configs.d().i0();
                if (dailyInactive != 0)
                    return dailyInactive;
                column = "daily_inactive";
                break;
            case 3:
                long monthlyInactive = configs.d().y0();
                if (monthlyInactive != 0)
                    return monthlyInactive;
                column = "monthly_inactive";
                break;
            default:
                ClogLogger.warn(TAG, "no type value for active user timestamp");
                break;
        }
        // Returned when the read fails; the seeded row holds 0 in every column, so until something
        // writes it the fallback also yields 0.
        long output = 0;
        Cursor cursor = null;
        String selectQuery = "select " + column + " from active_users where _id = 1";
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        try {
            cursor = database.rawQuery(selectQuery, null);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }

        try {
            cursor.moveToFirst();
            output = cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return output;


    }

    /**
     * Copies the four event fields into a row, leaving _id to autoincrement, and returns the new
     * row id, or -1 when the database cannot be opened or the insert fails.
     */
    public long insertEvent(StatsEvent statsEvent) {


        ContentValues contentValues = new ContentValues();

        contentValues.put("event", statsEvent.getEvent());
        contentValues.put("timestamp", Long.valueOf(statsEvent.getTimestamp()));
        contentValues.put("ad_unit", statsEvent.getAdUnit());
        contentValues.put("cdo_version", statsEvent.getCdoVersion());

        long row = -1;
        try {
            SQLiteDatabase db = getWritableDatabase();
            row = db.insert("events", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        return row;
    }








    /**
     * Reads up to limit rows and keeps those that fit within byteslimit, measured as the byte
     * length of each event's toString() in the platform default charset, and that match the
     * reference version chosen in the loop.
     */
    public vxY getEventsUpToBytes(long byteslimit, int limit) {
        String query = "select _id, event, timestamp, ad_unit, cdo_version from events limit " + limit;
        try {
            database = getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
        vxY statsEventArrayList = new vxY();
        try {
            int bytes = 0;
            ClogLogger.debug(TAG, "byteslimit = " + byteslimit);
            String cdoVersion = null;
            while (cursor != null && cursor.moveToNext()) {
                if (bytes >= byteslimit)
                    break;
                // Only a null reference is replaced, so if the first rows carry no version the
                // reference becomes the first non-null version met, and rows seen before that are
                // not kept.
                if (cdoVersion == null)
                    cdoVersion = cursor.getString(4);
                StatsEvent statsEvent = new StatsEvent(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getString(3),
                        cursor.getString(4));
                ClogLogger.debug(TAG, "Statmodel = " + statsEvent.toString());
                // Every row read adds to the running total, kept or not; with byteslimit 100 and
                // 40-byte rows the totals 40 and 80 are kept, 120 is dropped, and the next pass
                // stops at the check above.
                bytes += statsEvent.toString().getBytes().length;
                // Only events of the first row's cdo version are collected
                if (bytes < byteslimit && statsEvent.getCdoVersion() != null &&
                        statsEvent.getCdoVersion().equals(cdoVersion)) {
                    statsEventArrayList.add(statsEvent);
                }
            }

            ClogLogger.debug(TAG, statsEventArrayList.toString());
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        } finally {
            if (cursor != null) cursor.close();
        }

        return statsEventArrayList;


    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT keeps ids from being reused after deletions, so the ids deleteEvents
        // matches always refer to the rows originally read.
        db.execSQL("create table events(_id integer " +
                "primary key autoincrement, "
                + "event text not null, "
                + "timestamp integer, "
                + "ad_unit text, "
                + "cdo_version text);");
        db.execSQL("create table active_users(_id integer primary key, daily_active integer, monthly_active " +
                "integer, daily_inactive integer, monthly_inactive integer);");

        // Seeds the row through the db handle passed in, which is the one being created.
        initActiveUsers(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Close database
     */
    public void closeDb() {
        // Closes the handle last stored in database; when none was stored or it is already closed,
        // it only logs.
        try {
            if (database != null && database.isOpen()) {
                database.close();
            } else {
                ClogLogger.info(TAG, "closeDb: not open");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, "closeDb: " + e.getMessage());
        }


    }

    /**
     * Loads all events, collects those stamped more than the given hours before now, and deletes
     * them in one statement; hours 24 gives 86,400,000 ms, so an event from 90,000,000 ms ago is
     * removed while one from 3,600,000 ms ago stays.
     */
    public void deleteEventsOlderThan(int hours) {
        long limitMillis = TimeUnit.HOURS.toMillis(hours);
        long now = System.currentTimeMillis();

        vxY old = new vxY();
        vxY stats = getAllEvents();
        for (StatsEvent stat : (Iterable<StatsEvent>) stats) {
            // A timestamp at or after the current clock cannot be aged, so the event is skipped
            // and kept.
            if (stat.getTimestamp() >= now) {
                ClogLogger.error(TAG, "deleteEventsOlderThan: recorded timestamp newer than " +
                        "now. Someone tampered with time");
                continue;
            }
            // Strictly greater, so an event exactly limitMillis old survives this pass.
            if (now - stat.getTimestamp() > limitMillis) {
                old.add(stat);
            }
        }
        deleteEvents(old);

    }

    /**
     * @param context in order to get the configs
     * @param idx     is used to save in the correct timestamp, set by ints
     * @param value   the next timestamp for the event
     */
    public void setActiveUserTimestamp(Context context, int idx, long value) {
        // Writes the config value only and leaves active_users unchanged; because
        // getActiveUserTimestamp returns any nonzero config value first, a nonzero value set here
        // takes precedence over the table from then on, and idx maps as in the getter.
        Configs configs = CalldoradoApplication.f(context).D();
        switch (idx) {
            case 0:
                configs.d().F(value);
                break;
            case 1:
                configs.d().f1(value);
                break;
            case 2:
                configs.d().M1(value);
                break;
            case 3:
                configs.d().s1(value);
                break;
            default:
                ClogLogger.warn(TAG, "no type value for active user timestamp");
                break;
        }
    }

    /**
     * Deletes every events row whose _id appears in the comma-joined values of events.h(), sent as
     * an "_id IN (...)" clause; the deleted count goes only to the log and failures are logged.
     */
    public void deleteEvents(vxY events) {
        try {
            String selection =
                    "_id IN (" + TextUtils.join(",",
                            events.h()) + ")";
            int rowCount = getWritableDatabase().delete("events", selection,
                    null);
            ClogLogger.info(TAG, "rowsDeleted = " + rowCount);

        } catch (Exception e) {
            e.printStackTrace();
            ClogLogger.error(TAG, e.toString());
        }
    }
}
