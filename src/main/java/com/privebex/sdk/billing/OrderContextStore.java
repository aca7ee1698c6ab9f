package com.privebex.sdk.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite-backed store of {@link OrderContext} rows, keyed by transactionKey. Rows are written
 * through at once, so unfinished orders survive a process restart and are found again by
 * recovery. Every value goes into SQL as a bound parameter.
 */
public final class OrderContextStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "chsdk_orders.db";
    /**
     * onUpgrade does nothing, so raising this alone changes no schema. onCreate runs only for a
     * new database file.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "order_context";
    /** Unfinished means any state other than the two terminal ones (see OrderContext.isFinalized). */
    private static final String UNFINISHED = "IFNULL(result_state, '') NOT IN (?, ?)";

    public OrderContextStore(Context context) {
        // The application context, so the helper never holds on to an activity.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names must match the keys used in upsert and fromCursor. created_at and
        // updated_at are NOT NULL, and upsert always supplies both.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "transaction_key TEXT PRIMARY KEY,"
                + "source TEXT,"
                + "product_id TEXT,"
                + "product_kind TEXT,"
                + "payment_backend_mode TEXT,"
                + "order_no TEXT,"
                + "purchase_token_sealed TEXT,"
                + "purchase_token_hash TEXT,"
                + "order_id TEXT,"
                + "reward_json TEXT,"
                + "grant_id TEXT,"
                + "projection_json TEXT,"
                + "result_state TEXT,"
                + "purchase_state INTEGER NOT NULL DEFAULT 0,"
                + "attempt_count INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL"
                + ")");
        // Serves findByTokenHash, which looks rows up by hash rather than by key.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_order_token_hash ON " + TABLE + " (purchase_token_hash)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Single-version store; no in-place migration.
    }

    /** Inserts the row, or replaces the one stored under the same transactionKey. */
    public void upsert(OrderContext ctx) {
        ContentValues values = new ContentValues();
        values.put("transaction_key", ctx.transactionKey);
        values.put("source", ctx.source);
        values.put("product_id", ctx.productId);
        values.put("product_kind", ctx.productKind);
        values.put("payment_backend_mode", ctx.paymentBackendMode);
        values.put("order_no", ctx.orderNo);
        values.put("purchase_token_sealed", ctx.purchaseTokenSealed);
        values.put("purchase_token_hash", ctx.purchaseTokenHash);
        values.put("order_id", ctx.orderId);
        values.put("reward_json", ctx.rewardJson);
        values.put("grant_id", ctx.grantId);
        values.put("projection_json", ctx.projectionJson);
        values.put("result_state", ctx.resultState);
        values.put("purchase_state", ctx.purchaseState);
        values.put("attempt_count", ctx.attemptCount);
        values.put("created_at", ctx.createdAt);
        values.put("updated_at", ctx.updatedAt);
        // REPLACE deletes the old row and inserts a new one. Every column comes from ctx, so a
        // field null in ctx clears the stored value, and created_at must be carried over by the
        // caller.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public OrderContext find(String transactionKey) {
        if (transactionKey == null) return null;
        // The primary key allows at most one row; the limit only stops the scan early.
        List<OrderContext> rows = query("transaction_key = ?", new String[]{transactionKey}, null, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * An empty hash means "no token" (TransactionKeys.tokenHash of nothing), so it never matches the
     * provisional rows that carry "". With several rows on one hash the latest updated wins.
     */
    public OrderContext findByTokenHash(String tokenHash) {
        if (tokenHash == null || tokenHash.isEmpty()) return null;
        List<OrderContext> rows = query("purchase_token_hash = ?", new String[]{tokenHash},
                "updated_at DESC", "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows not yet COMPLETED or EXPIRED, oldest first. */
    public List<OrderContext> loadUnfinished() {
        // terminalStates() fills the two placeholders of UNFINISHED.
        return query(UNFINISHED, terminalStates(), "created_at ASC", null);
    }

    public void delete(String transactionKey) {
        if (transactionKey == null) return;
        getWritableDatabase().delete(TABLE, "transaction_key = ?", new String[]{transactionKey});
    }

    /**
     * Keeps a finished row only as an audit record: the sealed token, reward and projection are
     * dropped, while the key, product, state and token hash stay, so a redelivered purchase is
     * still recognised as already completed.
     */
    public void reduceToAudit(String transactionKey) {
        if (transactionKey == null) return;
        ContentValues values = new ContentValues();
        values.putNull("purchase_token_sealed");
        values.putNull("reward_json");
        values.putNull("projection_json");
        // Only these three columns change; result_state is left as it is. An unknown key updates
        // nothing and raises no error.
        getWritableDatabase().update(TABLE, values, "transaction_key = ?", new String[]{transactionKey});
    }

    /**
     * Marks every unfinished row created before cutoffMillis as EXPIRED, which takes it out of
     * automatic recovery, and returns those rows in their expired form.
     */
    public List<OrderContext> expireUnfinishedOlderThan(long cutoffMillis) {
        SQLiteDatabase db = getWritableDatabase();
        List<OrderContext> expired = new ArrayList<OrderContext>();
        // All matching rows flip together. If any update throws, endTransaction runs without
        // success and rolls every one back, and the exception propagates, so nothing is returned.
        db.beginTransaction();
        try {
            // Argument order follows the placeholders: the two terminal states for UNFINISHED,
            // then the cutoff. The cutoff is bound as text; the INTEGER affinity of created_at
            // makes the comparison numeric.
            String[] args = new String[]{OrderContext.STATE_COMPLETED, OrderContext.STATE_EXPIRED,
                    String.valueOf(cutoffMillis)};
            // One timestamp for the whole batch, so every row expired here has the same
            // updated_at.
            long now = System.currentTimeMillis();
            for (OrderContext ctx : query(UNFINISHED + " AND created_at < ?", args, "created_at ASC", null)) {
                ContentValues values = new ContentValues();
                values.put("result_state", OrderContext.STATE_EXPIRED);
                values.put("updated_at", now);
                db.update(TABLE, values, "transaction_key = ?", new String[]{ctx.transactionKey});
                // The returned copy is built from the row as read, with only the state and
                // updated_at replaced. It is not re-read.
                expired.add(new OrderContext(ctx.transactionKey, ctx.source, ctx.productId,
                        ctx.productKind, ctx.paymentBackendMode, ctx.orderNo, ctx.purchaseTokenSealed,
                        ctx.purchaseTokenHash, ctx.orderId, ctx.rewardJson, ctx.grantId,
                        ctx.projectionJson, OrderContext.STATE_EXPIRED, ctx.purchaseState,
                        ctx.attemptCount, ctx.createdAt, now));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return expired;
    }

    private static String[] terminalStates() {
        return new String[]{OrderContext.STATE_COMPLETED, OrderContext.STATE_EXPIRED};
    }

    private List<OrderContext> query(String selection, String[] args, String orderBy, String limit) {
        List<OrderContext> out = new ArrayList<OrderContext>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, args, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                out.add(fromCursor(cursor));
            }
        } finally {
            // Closed even when building a row throws.
            cursor.close();
        }
        return out;
    }

    private static OrderContext fromCursor(Cursor c) {
        return new OrderContext(
                c.getString(c.getColumnIndexOrThrow("transaction_key")),
                c.getString(c.getColumnIndexOrThrow("source")),
                c.getString(c.getColumnIndexOrThrow("product_id")),
                c.getString(c.getColumnIndexOrThrow("product_kind")),
                c.getString(c.getColumnIndexOrThrow("payment_backend_mode")),
                c.getString(c.getColumnIndexOrThrow("order_no")),
                c.getString(c.getColumnIndexOrThrow("purchase_token_sealed")),
                c.getString(c.getColumnIndexOrThrow("purchase_token_hash")),
                c.getString(c.getColumnIndexOrThrow("order_id")),
                c.getString(c.getColumnIndexOrThrow("reward_json")),
                c.getString(c.getColumnIndexOrThrow("grant_id")),
                c.getString(c.getColumnIndexOrThrow("projection_json")),
                c.getString(c.getColumnIndexOrThrow("result_state")),
                c.getInt(c.getColumnIndexOrThrow("purchase_state")),
                c.getInt(c.getColumnIndexOrThrow("attempt_count")),
                c.getLong(c.getColumnIndexOrThrow("created_at")),
                c.getLong(c.getColumnIndexOrThrow("updated_at")));
    }
}
