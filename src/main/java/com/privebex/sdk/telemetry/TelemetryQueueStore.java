package com.privebex.sdk.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite-backed queue for {@link TelemetryEvent} records waiting to be uploaded.
 *
 * <p>Events are persisted so they survive process death. Rows stay until they are
 * deleted by id, as the oldest entry, or by age.
 *
 * <p>All SQLite interaction is wrapped defensively: a corrupt or unwritable database
 * must degrade to a no-op, never crash the host game.
 */
public final class TelemetryQueueStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "chsdk_telemetry.db";
    /**
     * Bumping this runs onUpgrade, which leaves the existing table in place unchanged.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";

    /** A row materialized back out of the queue. */
    public static final class QueueRecord {
        public final long id;
        public final String name;
        public final String deviceId;
        public final String userId;
        public final String propertiesJson;
        public final String clientTime;
        public final long createdAt;
        public final int attempts;

        QueueRecord(long id, String name, String deviceId, String userId,
                    String propertiesJson, String clientTime, long createdAt, int attempts) {
            this.id = id;
            this.name = name;
            this.deviceId = deviceId;
            this.userId = userId;
            this.propertiesJson = propertiesJson;
            this.clientTime = clientTime;
            this.createdAt = createdAt;
            this.attempts = attempts;
        }

        /**
         * The returned event carries neither id nor attempts, so deletes and markAttempt must use
         * the record's own id.
         */
        TelemetryEvent toEvent() {
            return new TelemetryEvent(name, deviceId, userId, propertiesJson, clientTime, createdAt);
        }
    }

    /** Notified once when the on-disk database could not be used and was discarded. */
    public interface CorruptionListener {
        void onCorrupted();
    }

    private final Context appContext;
    /**
     * Volatile so a listener set on one thread is seen by whichever thread hits a failure.
     */
    private volatile CorruptionListener corruptionListener;
    private volatile boolean corruptionReported;

    public TelemetryQueueStore(Context context) {
        // Application context, so the helper never holds an Activity alive.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.appContext = context.getApplicationContext();
    }

    /** Installs a one-shot corruption notifier. */
    public void setCorruptionListener(CorruptionListener listener) {
        this.corruptionListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // next_attempt_at defaults to 0, so a fresh row is due in peekDue at once for any
        // nowMillis >= 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "device_id TEXT NOT NULL,"
                + "user_id TEXT,"
                + "properties TEXT NOT NULL,"
                + "client_time TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "next_attempt_at INTEGER NOT NULL DEFAULT 0,"
                + "bytes INTEGER NOT NULL DEFAULT 0"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Single-version store; no in-place migration.
    }

    /**
     * Returns a writable database. If it cannot be opened, the file is discarded and
     * null is returned, in which case the caller must treat the operation as a no-op.
     */
    private SQLiteDatabase safeWritable() {
        try {
            // Any open failure counts as corruption: the file is deleted, and this call still
            // returns null.
            return getWritableDatabase();
        } catch (Exception first) {
            handleCorruption();
            return null;
        }
    }

    private void handleCorruption() {
        SdkLogger.e("telemetry database unreadable; clearing queue", null);
        try {
            // Closing first releases the helper's handle; the next get*Database call creates an
            // empty file and runs onCreate.
            close();
            appContext.deleteDatabase(DB_NAME);
        } catch (Exception ignored) {
            // Best effort.
        }
        // The listener fires at most once per store instance; later failures only log and wipe.
        if (corruptionListener != null && !corruptionReported) {
            corruptionReported = true;
            corruptionListener.onCorrupted();
        }
    }

    /** Persists one event. Returns false on failure. */
    public boolean enqueue(TelemetryEvent event) {
        SQLiteDatabase db = safeWritable();
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("name", event.name);
        values.put("device_id", event.deviceId);
        values.put("user_id", event.userId);
        values.put("properties", event.propertiesJson);
        values.put("client_time", event.clientTime);
        values.put("created_at", event.createdAt);
        // A character count of name plus properties, not encoded bytes; deviceId, userId and
        // clientTime are not counted. Example: name "login" (5) and properties "{}" (2) store 7.
        values.put("bytes", event.propertiesJson.length() + event.name.length());
        try {
            // insert reports a constraint failure, such as a null device_id or client_time, as -1
            // instead of throwing.
            return db.insert(TABLE, null, values) != -1L;
        } catch (Exception e) {
            return false;
        }
    }

    /** Returns events whose next attempt is due, oldest first, capped at {@code limit}. */
    public List<QueueRecord> peekDue(long nowMillis, int limit) {
        List<QueueRecord> out = new ArrayList<QueueRecord>();
        Cursor cursor = null;
        try {
            // Reads open the database directly, so a failure here wipes the queue, unlike count
            // and totalBytes. Ties in created_at come back in no fixed order.
            cursor = getReadableDatabase().query(
                    TABLE, null,
                    "next_attempt_at <= ?", new String[]{String.valueOf(nowMillis)},
                    null, null, "created_at ASC", String.valueOf(limit));
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        } catch (Exception e) {
            // Rows read before the failure are still returned, although the file behind them is
            // now deleted.
            handleCorruption();
        } finally {
            closeQuietly(cursor);
        }
        return out;
    }

    /** Returns the number of queued events. */
    public int count() {
        Cursor cursor = null;
        try {
            // Errors return 0 without wiping, so 0 can also mean the database could not be read.
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            return 0;
        } finally {
            closeQuietly(cursor);
        }
        return 0;
    }

    /** Returns the approximate total bytes occupied by queued events. */
    public long totalBytes() {
        Cursor cursor = null;
        try {
            // COALESCE turns the NULL that SUM gives on an empty table into 0.
            cursor = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(bytes),0) FROM " + TABLE, null);
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            return 0L;
        } finally {
            closeQuietly(cursor);
        }
        return 0L;
    }

    /** Deletes the events with the given ids. */
    public void deleteIds(List<Long> ids) {
        SQLiteDatabase db = safeWritable();
        // The database is opened, and possibly wiped, before an empty list short-circuits; an
        // empty list runs no SQL.
        if (db == null || ids.isEmpty()) {
            return;
        }
        // One placeholder per id, e.g. [3, 9, 12] becomes "id IN (?,?,?)". SQLite caps bound
        // parameters per statement; past that the delete throws and no row is removed.
        StringBuilder in = new StringBuilder();
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) {
                in.append(',');
            }
            in.append('?');
            args[i] = String.valueOf(ids.get(i));
        }
        try {
            db.delete(TABLE, "id IN (" + in + ")", args);
        } catch (Exception ignored) {
            // Worst case the rows stay queued.
        }
    }

    /** Drops the single oldest queued event. Returns rows removed. */
    public int deleteOldest() {
        SQLiteDatabase db = safeWritable();
        if (db == null) {
            return 0;
        }
        try {
            // The subquery picks exactly one row: earliest created_at, lowest id on ties. An empty
            // table removes 0.
            return db.delete(TABLE,
                    "id = (SELECT id FROM " + TABLE + " ORDER BY created_at ASC, id ASC LIMIT 1)",
                    null);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Drops events created before {@code cutoffMillis}. Returns rows removed. */
    public int deleteExpired(long cutoffMillis) {
        SQLiteDatabase db = safeWritable();
        if (db == null) {
            return 0;
        }
        try {
            // Strictly older only; a row created exactly at cutoffMillis is kept. Attempts are not
            // considered.
            return db.delete(TABLE, "created_at < ?", new String[]{String.valueOf(cutoffMillis)});
        } catch (Exception e) {
            return 0;
        }
    }

    /** Records a failed attempt and the time at which the next attempt may run. */
    public void markAttempt(long id, int attempts, long nextAttemptAt) {
        SQLiteDatabase db = safeWritable();
        if (db == null) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("attempts", attempts);
            values.put("next_attempt_at", nextAttemptAt);
            db.update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {
            // Non-fatal.
        }
    }

    private static QueueRecord fromCursor(Cursor cursor) {
        // A missing column throws here; inside peekDue that wipes the whole queue.
        return new QueueRecord(
                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("name")),
                cursor.getString(cursor.getColumnIndexOrThrow("device_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("user_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("properties")),
                cursor.getString(cursor.getColumnIndexOrThrow("client_time")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                cursor.getInt(cursor.getColumnIndexOrThrow("attempts")));
    }

    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
