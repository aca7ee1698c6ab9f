/*
 * Recovers billing orders that were left unfinished, along three paths. A startup pass queries the
 * billing client's purchases and then walks the store's unfinished contexts. A background pass
 * does the same walk. Delayed per-chain retries are requested by the flow controller through the
 * RecoveryDelegate methods that this engine registers in its constructor. Startup and background
 * passes first expire stored contexts older than 72 hours, then send each unfinished context, by
 * its resultState, to either flow.retryFinalization or flow.recoverContext. Three volatile flags
 * keep the passes from overlapping and remember a failed purchase query. chainAttempts counts
 * delayed retries per chain.
 */
package com.privebex.sdk.recovery;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContext;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 订单恢复入口。三条链路：
 *  - 启动恢复：queryPurchases + loadUnfinished
 *  - 后台恢复：scheduleBackgroundRecovery
 *  - 延迟重试：由 PurchaseFlowController 经本类 scheduleRecovery 调度
 */
public final class OrderRecoveryEngine implements PurchaseFlowController.RecoveryDelegate {

    /**
     * In the shown code, startup recovery always reports success with an empty error code,
     * whatever the query or store outcome.
     */
    public interface Callback {
        void onResult(boolean success, String errorCode);
    }

    private final CommonSdkConfig config;
    private final BillingManager billing;
    private final OrderContextStore store;
    private final PurchaseFlowController flow;
    private final TelemetryManager telemetry;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Retry count keyed by chain name, not by order, so every context scheduled under the same
     * chain shares one budget bounded by config.recoveryMaxRetries.
     */
    private final Map<String, Integer> chainAttempts = new ConcurrentHashMap<>();

    /**
     * Blocks a second startup pass and any background pass until finishStartupWithUnfinished runs.
     */
    private volatile boolean startupRunning;
    /**
     * Set while a delayed retry or a background purchase re-query is outstanding, so
     * scheduleBackgroundRecovery skips meanwhile.
     */
    private volatile boolean backgroundRecoveryScheduled;
    /**
     * True after a failed startup purchase query, so a later background pass re-queries once
     * billing is ready.
     */
    private volatile boolean purchasesQueryPending;
    public OrderRecoveryEngine(CommonSdkConfig config, BillingManager billing,
                               OrderContextStore store, PurchaseFlowController flow,
                               TelemetryManager telemetry) {
        this.config = config;
        this.billing = billing;
        this.store = store;
        this.flow = flow;
        this.telemetry = telemetry;
        // Registering here routes the flow controller's retry requests and restored purchases back
        // into this engine.
        flow.setRecoveryDelegate(this);
    }

    public void runStartupRecovery(final Callback callback) {
        // A call made while a pass is in flight reports success at once, without waiting for the
        // running pass.
        if (startupRunning) {
            callback.onResult(true, "");
            return;
        }
        startupRunning = true;
        // Clears per-chain retry counts so each startup begins with a full retry budget.
        chainAttempts.clear();
        // 先做 72h TTL sweep：超 ttl 未终态的本地记录停止自动恢复。
        expireStaleOrders("startup");
        billing.queryPurchases(new BillingManager.ProductDetailsNotNeeded() {
            @Override
            public void onResult(final List<Purchase> purchases, final String errorCode) {
                // Handling is re-posted through MainThreadExecutor rather than run on the billing
                // callback's thread.
                MainThreadExecutor.post(new Runnable() { @Override public void run() {
                    if (errorCode != null && !errorCode.isEmpty()) {
                        // Unfinished local contexts are still walked below even when the query
                        // failed.
                        purchasesQueryPending = true;
                        telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object()
                                .put("result", "query_failed").put("error_code", errorCode));
                    } else {
                        purchasesQueryPending = false;
                        handleRestoredPurchases(purchases);
                    }
                    finishStartupWithUnfinished(callback);
                }});
            }
        });
    }

    private void handleRestoredPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Purchases in any other state, such as pending ones, are skipped.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                // 此处只关心已 PURCHASED 的购买。
                continue;
            }
            flow.observePurchase(purchase, true);
        }
    }

    private void finishStartupWithUnfinished(final Callback callback) {
        // Branch order matters. Finalization states are retried first. An ORDER_CREATED context
        // with no sealed token goes to "startup_query" with attempt 0, while one with a token
        // falls through to "startup_recover" with its stored attemptCount. Any other state is only
        // counted.
        final List<OrderContext> unfinished = store.loadUnfinished();
        int stillPending = 0;
        for (final OrderContext context : unfinished) {
            if ("FINALIZATION_PENDING".equals(context.resultState)
                    || "HOST_HANDLED".equals(context.resultState)) {
                flow.retryFinalization(context);
                continue;
            }
            if (!hasToken(context) && "ORDER_CREATED".equals(context.resultState)) {
                flow.recoverContext(context, "startup_query", 0);
                continue;
            }
            if ("PURCHASE_OBSERVED".equals(context.resultState)
                    || "VERIFIED".equals(context.resultState)
                    || "ORDER_CREATED".equals(context.resultState)) {
                flow.recoverContext(context, "startup_recover", context.attemptCount);
                continue;
            }
            stillPending++;
        }
        // Both branches clear startupRunning and report success; only the telemetry result
        // differs, "done" or "resumed".
        if (stillPending == 0) {
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object()
                    .put("result", "done").put("chain", "startup"));
            callback.onResult(true, "");
        } else {
            // 仍有未达终态记录：只上报 resumed，启动恢复照常结束。
            startupRunning = false;
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object()
                    .put("result", "resumed").put("chain", "startup"));
            callback.onResult(true, "");
        }
    }

    // ---- RecoveryDelegate ----

    @Override
    public void scheduleRecovery(final OrderContext context, final String chain, String errorCode) {
        // Worked example: with recoveryMaxRetries 3, successive calls for one chain raise its
        // count 0→1→2→3, and the fourth call is logged as exhausted without scheduling anything.
        int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 0;
        if (attempts >= config.recoveryMaxRetries) {
            SdkLogger.w("recovery exhausted for chain " + chain);
            telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object()
                    .put("result", "exhausted").put("chain", chain));
            return;
        }
        chainAttempts.put(chain, attempts + 1);
        final long delay = config.recoveryRetryIntervalMs;
        // Set before posting so background passes skip until a scheduled runnable runs and clears
        // it.
        backgroundRecoveryScheduled = true;
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                backgroundRecoveryScheduled = false;
                dispatchRecoveryAttempt(context, chain);
            }
        }, delay);
    }

    @Override
    public void onPurchasesRestored(List<Purchase> purchases) {
        handleRestoredPurchases(purchases);
    }

    private void dispatchRecoveryAttempt(OrderContext context, String chain) {
        // Re-reads the context by transactionKey because the captured copy may be stale. A missing
        // or finalized context removes the chain's counter, restoring that chain's budget.
        OrderContext fresh = store.find(context.transactionKey);
        if (fresh == null || fresh.isFinalized()) {
            chainAttempts.remove(chain);
            return;
        }
        // Only FINALIZATION_PENDING is retried as finalization here; HOST_HANDLED takes the else
        // branch, unlike in the startup and background walks.
        if ("FINALIZATION_PENDING".equals(fresh.resultState)) {
            flow.retryFinalization(fresh);
        } else {
            // Copies every field but raises attemptCount by one and passes the current time last,
            // then persists the copy before recovery is attempted.
            OrderContext bumped = new OrderContext(
                    fresh.transactionKey, fresh.source, fresh.productId, fresh.productKind,
                    fresh.paymentBackendMode, fresh.orderNo, fresh.purchaseTokenSealed,
                    fresh.purchaseTokenHash, fresh.orderId, fresh.rewardJson, fresh.grantId,
                    fresh.projectionJson, fresh.resultState, fresh.purchaseState,
                    fresh.attemptCount + 1, fresh.createdAt, System.currentTimeMillis());
            store.upsert(bumped);
            int attempts = chainAttempts.containsKey(chain) ? chainAttempts.get(chain) : 1;
            // Uses the larger attempt figure. For example, a chain count of 2 and a bumped
            // attemptCount of 4 pass 4. An absent chain counts as 1.
            flow.recoverContext(bumped, chain, Math.max(attempts, bumped.attemptCount));
        }
    }

    /** 后台恢复入口：启动恢复或已有调度进行中时直接跳过。 */
    public void scheduleBackgroundRecovery() {
        if (startupRunning || backgroundRecoveryScheduled) {
            return;
        }
        // TTL 噪声消除：超 ttl 未终态的本地记录不再参与自动恢复。
        expireStaleOrders("background");
        // The re-query runs only after a failed startup query. On another error,
        // purchasesQueryPending stays true, so the next pass tries again.
        if (purchasesQueryPending && billing.isReady()) {
            backgroundRecoveryScheduled = true;
            billing.queryPurchases(new BillingManager.ProductDetailsNotNeeded() {
                @Override public void onResult(final List<Purchase> purchases, final String errorCode) {
                    MainThreadExecutor.post(new Runnable() { @Override public void run() {
                        backgroundRecoveryScheduled = false;
                        if (errorCode == null || errorCode.isEmpty()) {
                            purchasesQueryPending = false;
                            handleRestoredPurchases(purchases);
                        }
                    }});
                }
            });
        }
        // This walk does not wait for the re-query. Unlike startup, every ORDER_CREATED context
        // goes to "background_recover" whether or not it has a token, and other states are
        // ignored.
        for (OrderContext context : store.loadUnfinished()) {
            if ("FINALIZATION_PENDING".equals(context.resultState)
                    || "HOST_HANDLED".equals(context.resultState)) {
                flow.retryFinalization(context);
            } else if ("PURCHASE_OBSERVED".equals(context.resultState)
                    || "VERIFIED".equals(context.resultState)
                    || "ORDER_CREATED".equals(context.resultState)) {
                flow.recoverContext(context, "background_recover", context.attemptCount);
            }
        }
    }

    private static boolean hasToken(OrderContext context) {
        // A token counts as present only when the sealed value is non-null and non-empty.
        return context.purchaseTokenSealed != null && !context.purchaseTokenSealed.isEmpty();
    }

    /**
     * TTL 噪声消除：创建超过 72 小时仍未终态的记录由 store 标记过期，停止自动恢复。
     */
    private void expireStaleOrders(String chain) {
        List<OrderContext> expired;
        try {
            // 259200000 ms is 72 × 3600 × 1000, i.e. 72 hours before now. A failing sweep is
            // logged and skipped, so recovery still proceeds.
            expired = store.expireUnfinishedOlderThan(System.currentTimeMillis() - 259200000L);
        } catch (Exception t) {
            SdkLogger.e("order context expire sweep failed", t);
            return;
        }
        // Telemetry fires only when at least one context expired.
        if (expired == null || expired.isEmpty()) return;
        for (OrderContext context : expired) {
            SdkLogger.w("order context expired after 3d, recovery stopped: " + context.auditSummary());
        }
        telemetry.trackBuiltIn("sdk_order_recovery_result", Json.object()
                .put("result", "expired").put("chain", chain).put("count", expired.size()));
    }
}
