/*
 * Records recipe interaction events in a local SQLite table and uploads them in batches to a
 * server endpoint. track inserts a row, or refreshes a row for the same recipe and type from the
 * last 60 seconds, and schedules message 0 on a main-looper Handler a minute later. flushInternal,
 * run by that message, collects rows older than 60 seconds, posts them as one JSON form field and
 * deletes them once the server answers state "ok". initialize creates the handler and database,
 * and track and flush call it when given a context. sUploadInProgress keeps one upload in flight,
 * and the task's finish and failure callbacks both schedule another pass when none is pending.
 */
package de.evlator.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import de.evlator.data.SessionData;
import de.evlator.httpx.HttpClient;
import de.evlator.httpx.HttpClientJsonReaderTask;
import de.evlator.httpx.HttpClientUtilsKt;
import de.evlator.jsonx.JsonException;
import de.evlator.jsonx.JsonReader;
import de.evlator.jsonx.JsonStringer;
import de.evlator.rezeptebase.R;
import de.evlator.util.IntArray;
import de.evlator.util.Log;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.FormBody;

public class Tracker {

    /**
     * Restricts track's type argument to the five constants below; the value is stored in the
     * property column and mapped to a short code in flushInternal.
     */
    @IntDef({TRACK_TYPE_PAGE_VIEW, TRACK_TYPE_SHARE, TRACK_TYPE_FAVORITE, TRACK_TYPE_SHOPPING_LIST, TRACK_TYPE_RECIPE_OPEN_BY_SEARCH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TrackType {}

    public static final int TRACK_TYPE_PAGE_VIEW = 1;
    public static final int TRACK_TYPE_SHARE = 2;
    public static final int TRACK_TYPE_FAVORITE = 3;
    public static final int TRACK_TYPE_SHOPPING_LIST = 4;
    public static final int TRACK_TYPE_RECIPE_OPEN_BY_SEARCH = 5;

    /**
     * volatile for the double-checked locking in initialize.
     */
    private static volatile TrackerDatabase sInstance;
    /**
     * Main-looper handler; message 0 runs flushInternal.
     */
    private static Handler sHandler;
    /**
     * Set when a post starts, cleared in TrackHttpTask's onFinish and onFailure; flushInternal
     * does nothing while it is set.
     */
    private static boolean sUploadInProgress;

    public static void initialize(Context context) {
        if (sInstance == null) {
            synchronized (Tracker.class) {
                if (sInstance == null) {
                    // sHandler is assigned before the volatile write of sInstance, so a thread
                    // that sees sInstance non-null also sees sHandler.
                    sHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            if (msg.what == 0) {
                                flushInternal();

                                return true;
                            }

                            return false;
                        }
                    });
                    // The application context is kept so the helper holds no activity.
                    sInstance = new TrackerDatabase(context.getApplicationContext());
                }
            }
        }
    }

    public static void track(Context context, int recipeId, @TrackType int type, int value, String stringValue) {
        // Recipe id 0 is ignored and nothing is stored.
        if (recipeId == 0) {
            return;
        }

        if (sInstance == null) {
            if (context == null) {
                return;
            }

            initialize(context);
        }

        final int time = HttpClient.getServerTimeInt();
        // Nothing is recorded without a positive server time; times are seconds, as the ×1000
        // conversion to milliseconds in flushInternal shows.
        if (time <= 0) {
            return;
        }

        // Finds a row for this recipe and type stamped within the last 60 seconds; at time 1000 a
        // row at 950 matches, one at 930 does not.
        final Cursor cursor = sInstance.getReadableDatabase().rawQuery("SELECT `id` FROM `track_recipes` WHERE `recipe_id`=" + recipeId + " AND `property`=" + type + " AND `time`>=" + (time - 60) + " LIMIT 1", null);

        try {
            final SQLiteDatabase db = sInstance.getWritableDatabase();
            db.beginTransactionNonExclusive();

            // A repeat within the window only refreshes string_value and time of the existing row,
            // keeping its value and initial_value; a new event stores value in both columns.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                // update
                db.execSQL("UPDATE `track_recipes` SET `string_value`=?,`time`=" + time + " WHERE `id`=" + cursor.getInt(0), new Object[] {stringValue});
            } else {
                // insert
                db.execSQL("INSERT INTO `track_recipes`(`recipe_id`,`property`,`value`,`initial_value`,`string_value`,`time`) VALUES (" + recipeId + "," + type + "," + value + "," + value + ",?," + time + ")", new Object[] {stringValue});
            }

            db.setTransactionSuccessful();
            db.endTransaction();

            // A pass one minute out is scheduled only if none is pending, so a burst of events
            // shares one pass.
            if (!sHandler.hasMessages(0)) {
                sHandler.sendEmptyMessageDelayed(0, 60_000);
            }
        } finally {
            cursor.close();
        }
    }

    public static void flush(Context context) {
        if (sInstance == null) {
            if (context == null) {
                return;
            }

            initialize(context);
        }

        final long serverTime = HttpClient.getServerTime();
        if (serverTime <= 0) {
            return;
        }

        // Replaces any delayed pass with an immediate one.
        sHandler.removeMessages(0);
        sHandler.sendEmptyMessage(0);
    }

    private static void flushInternal() {
        // Skips while a post is in flight; its callbacks schedule the next pass.
        if (sUploadInProgress) {
            return;
        }

        final int time = HttpClient.getServerTimeInt();
        if (time <= 0) {
            return;
        }

        // Only rows more than 60 seconds old are taken, so rows that track can still merge are not
        // sent.
        Cursor cursor = sInstance.getReadableDatabase().rawQuery("SELECT `id`,`recipe_id`,`property`,`value`,`initial_value`,`string_value`,`time` FROM `track_recipes` WHERE `time`<" + (time - 60), null);

        try {
            // Nothing ready: if a pass is already scheduled, stop; otherwise wait until the oldest
            // row becomes eligible.
            if (cursor.getCount() == 0) {
                if (sHandler.hasMessages(0)) {
                    return;
                }

                // Closed here because the variable is reassigned; the finally block closes the
                // second cursor.
                cursor.close();

                cursor = sInstance.getReadableDatabase().rawQuery("SELECT `time` FROM `track_recipes` ORDER BY `time` LIMIT 1", null);
                if (cursor.getCount() == 0) {
                    return;
                }

                cursor.moveToNext();

                // Delay is the time until the oldest row turns 60 seconds old, clamped to 1..60 s;
                // at time 1000 a row at 970 gives (60 - 30) × 1000 = 30 000 ms, a row at 940 gives
                // 0, clamped to 1 000.
                sHandler.sendEmptyMessageDelayed(0, Math.max(1_000L, Math.min(60_000L, /* 1sec .. 60sec */
                        (60 - (time - cursor.getInt(0))) * 1_000L)));
                return;
            }

            JsonStringer s = null;
            IntArray tracks = null, ids = null;

            while (cursor.moveToNext()) {
                final int value = cursor.getInt(3);
                final int initialValue = cursor.getInt(4);
                // Rows whose value differs from initial_value are collected only for deletion and
                // never uploaded.
                if (value != initialValue) {
                    if (ids == null) {
                        ids = new IntArray();
                    }

                    ids.push(cursor.getInt(0));
                    continue;
                }

                if (tracks == null) {
                    tracks = new IntArray();
                }

                tracks.push(cursor.getInt(0));

                // The envelope {"v": vendor id, "t": [...]} is opened on the first uploaded row
                // only.
                if (s == null) {
                    s = new JsonStringer(new StringBuilder());
                    s.beginObject()
                            .name("v")
                            .value(SessionData.getVendorId())
                            .name("t").beginArray();
                }

                // Each entry has t (row time), id (recipe id) and a p code; favourite and
                // shopping-list rows add value as pv, search opens add string_value as pv and
                // value as ev.
                s.beginObject()
                        .name("t").value(cursor.getInt(6))
                        .name("id").value(cursor.getInt(1));

                switch (cursor.getInt(2)) {
                    case TRACK_TYPE_PAGE_VIEW:
                        s.name("p").value("pv");
                        break;
                    case TRACK_TYPE_SHARE:
                        s.name("p").value("sh");
                        break;
                    case TRACK_TYPE_FAVORITE:
                        s.name("p").value("fa").name("pv").value(value);
                        break;
                    case TRACK_TYPE_SHOPPING_LIST:
                        s.name("p").value("sl").name("pv").value(value);
                        break;
                    case TRACK_TYPE_RECIPE_OPEN_BY_SEARCH:
                        s.name("p").value("sv").name("pv").value(cursor.getString(5)).name("ev").value(value);
                        break;
                }

                s.endObject();
            }

            if (ids != null) {
                delete(ids);
            }

            // tracks holds exactly the uploaded row ids, so rows recorded during the upload
            // survive the later delete.
            if (tracks != null) {
                s.endArray().endObject();

                sUploadInProgress = true;

                final TrackHttpTask task = new TrackHttpTask(tracks);
                task.post(new FormBody.Builder()
                        .add("data", s.toString())
                        .build());
                task.execute(43, sHandler.getLooper(), sInstance.aContext);
            }
        } catch (JsonException e) {
            Log.e("Tracker", "unexpected json error", e);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the IN list in reverse; ids [4, 7, 9] give IN(9,7,4). Both callers pass arrays
     * holding at least one id.
     */
    private static void delete(IntArray ids) {
        final SQLiteDatabase db = sInstance.getWritableDatabase();
        db.beginTransactionNonExclusive();

        final StringBuilder s = new StringBuilder("DELETE FROM `track_recipes` WHERE `id` IN(");
        for (int i = ids.size() - 1; i >= 0; --i) {
            s.append(ids.get(i));

            if (i > 0) {
                s.append(',');
            }
        }
        s.append(")");

        db.execSQL(s.toString());

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static class TrackHttpTask extends HttpClientJsonReaderTask {

        /**
         * Row ids in this upload, deleted only after an "ok" reply.
         */
        final IntArray tracks;
        /**
         * Set by onProcess from the server reply, read in onFinish.
         */
        boolean wasOk;

        private TrackHttpTask(IntArray tracks) {
            this.tracks = tracks;
        }

        @Override
        public URL getUrl() throws MalformedURLException {
            final Context context = getContext();
            // Joins the base data URL with the track path, both string resources.
            return HttpClientUtilsKt.join(HttpClientUtilsKt.toURL(context.getString(R.string.data_url_base)),
                    context.getString(R.string.data_uri_track));
        }

        @Override
        protected void onProcess(final JsonReader reader) throws IOException, JsonException {
            // A reply that is not a JSON object leaves wasOk false.
            if (!reader.optBeginObject()) {
                return;
            }

            while (reader.hasNext()) {
                final String key = reader.nextName();
                switch (key) {
                    default:
                        reader.skipValue();
                        break;
                    case "state":
                        // Only a state of exactly "ok" counts; all other keys are skipped.
                        wasOk = "ok".equals(reader.optString(null));
                        break;
                }
            }

            reader.endObject();
        }

        @Override
        public void onFinish() {
            // Without "ok" the rows stay and, still older than 60 seconds, are sent again on a
            // later pass.
            if (wasOk) {
                delete(tracks);
            }

            sUploadInProgress = false;

            if (!sHandler.hasMessages(0)) {
                sHandler.sendEmptyMessageDelayed(0, 60_000);
            }
        }

        @Override
        protected void onFailure(int type, int code, Throwable t) {
            // A failed post deletes nothing; the rows are retried on the next pass.
            sUploadInProgress = false;
            if (!sHandler.hasMessages(0)) {
                sHandler.sendEmptyMessageDelayed(0, 60_000);
            }
        }
    }

    private static class TrackerDatabase extends SQLiteOpenHelper {

        private final static int DATABASE_VERSION = 2;

        /**
         * Application context, also handed to each upload task.
         */
        private final Context aContext;

        private TrackerDatabase(Context context) {
            super(context, "tracker", null, DATABASE_VERSION);

            aContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // time is indexed because the flush queries filter and sort on it.
            db.execSQL("CREATE TABLE `track_recipes` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "`recipe_id` INTEGER NOT NULL, " +
                    "`property` INTEGER NOT NULL, " +
                    "`value` INTEGER NOT NULL," +
                    "`initial_value` INTEGER NOT NULL," +
                    "`string_value` TEXT DEFAULT NULL," +
                    "`time` INTEGER NOT NULL)");

            db.execSQL("CREATE INDEX `track_recipes_idx_time` ON `track_recipes` (`time`)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 tables lacked string_value; it is added with a NULL default.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE `track_recipes` ADD COLUMN `string_value` TEXT DEFAULT NULL");
            }
        }
    }
}
