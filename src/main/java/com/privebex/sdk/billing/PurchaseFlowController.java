/*
 * Runs an in-app purchase from its start through server verification to billing finalization, and
 * recovers purchases that were interrupted. startPurchase claims a single busy flag, may create a
 * backend order through the gateway, stores a provisional OrderContext and launches the billing
 * flow. Purchases reported by BillingManager are matched back to a stored context by token hash,
 * by the active flow key or by an unfinished row for the same product, and are then verified
 * through the gateway; results go back to the store and out as dispatcher events. The host then
 * calls finishPurchase, which asks billing to consume or acknowledge the purchase, and
 * onPurchaseOperationResult records COMPLETED or FINALIZATION_PENDING. flowBusy and activeFlowKey
 * tie these callbacks to the one interactive flow, gateway and billing callbacks are reposted to
 * the main thread, and retryable outcomes go to the RecoveryDelegate if one is set.
 */
package com.privebex.sdk.billing;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.privebex.sdk.PurchaseResult;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.common.PurchaseRequest;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.config.ProductInfo;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.CryptoBox;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.TransactionKeys;
import com.privebex.sdk.telemetry.TelemetryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Purchase orchestration: start -> verify -> finish / recover.
 */
public final class PurchaseFlowController implements BillingManager.Listener {

    /**
     * Receives contexts to retry later and restored purchase lists; the controller only forwards
     * to it, and when no delegate is set those requests are dropped after the RecoveryStateChanged
     * event.
     */
    public interface RecoveryDelegate {
        void scheduleRecovery(OrderContext ctx, String eventType, String cause);
        void onPurchasesRestored(List<com.android.billingclient.api.Purchase> purchases);
    }

    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final ActivityReferenceProvider activityProvider;
    private final BillingManager billing;
    /**
     * Holds OrderContext rows keyed by transaction key; rows are also looked up by token hash and
     * by the unfinished list.
     */
    private final OrderContextStore store;
    /**
     * Purchase tokens are kept in contexts only in sealed form plus a hash, and are unsealed just
     * before verification or finalization.
     */
    private final CryptoBox cryptoBox;
    private final BusinessGateway gateway;
    private final TelemetryManager telemetry;
    private final ProductCatalog catalog;

    /**
     * Claimed by compareAndSet in startPurchase so that only one interactive flow runs; every exit
     * of that flow must reset it, or each later startPurchase fails with PURCHASE_BUSY.
     */
    private final AtomicBoolean flowBusy = new AtomicBoolean(false);
    /**
     * Last availability reported through onBillingReady; false until the first report arrives.
     */
    private volatile boolean billingAvailable;
    /**
     * Transaction key of the context for the flow in progress, or null; attachPurchaseFacts moves
     * it along when it rekeys that context.
     */
    private volatile String activeFlowKey;
    private RecoveryDelegate recoveryDelegate;

    public PurchaseFlowController(CommonSdkConfig config,
                                  EventDispatcher dispatcher,
                                  ActivityReferenceProvider activityProvider,
                                  BillingManager billing,
                                  OrderContextStore store,
                                  CryptoBox cryptoBox,
                                  BusinessGateway gateway,
                                  TelemetryManager telemetry,
                                  ProductCatalog catalog) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.activityProvider = activityProvider;
        this.billing = billing;
        this.store = store;
        this.cryptoBox = cryptoBox;
        this.gateway = gateway;
        this.telemetry = telemetry;
        this.catalog = catalog;
        // Registering here routes billing readiness, purchase updates and consume/acknowledge
        // results to this controller's listener methods.
        billing.addListener(this);
    }

    /**
     * Both must hold: the last reported availability and billing's own readiness check.
     */
    public boolean canUsePayments() {
        return billingAvailable && billing.isReady();
    }

    public void startPurchase(final String productId) {
        // When the flag is already set the method returns without resetting it, since it belongs
        // to the running flow.
        if (!flowBusy.compareAndSet(false, true)) {
            failStart("PURCHASE_BUSY", "another purchase flow is running");
            return;
        }
        // Every failed check below clears flowBusy itself before failStart, because failStart does
        // not touch the flag.
        final ProductInfo info = catalog.byProductId(productId);
        if (info == null || !info.enabled) {
            flowBusy.set(false);
            failStart("PAYMENT_PRODUCT_INVALID", "product not found or disabled: " + productId);
            return;
        }
        if (!canUsePayments()) {
            flowBusy.set(false);
            failStart("BILLING_UNAVAILABLE", "billing unavailable");
            return;
        }
        // The activity is checked again after product details arrive, since it may detach during
        // the query.
        if (activityProvider.activity() == null) {
            flowBusy.set(false);
            failStart("ACTIVITY_UNAVAILABLE", "no attached activity");
            return;
        }
        setPaymentUi(true);
        // With create-then-submit the backend order number is obtained first and becomes part of
        // the transaction key; otherwise the provisional context gets a random pending key and no
        // order number.
        if (gateway.supportsCreateThenSubmit()) {
            gateway.createOrder(productId, info.productKind, new BusinessGateway.Callback() {
                @Override public void onResult(final BusinessResult created) {
                    // The gateway callback may arrive off the main thread; reposting keeps the
                    // state changes and the billing launch on it.
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() { onOrderCreated(created, productId, info.productKind); }
                    });
                }
            });
        } else {
            persistProvisionalContext(productId, info.productKind, null);
            launchBillingFlow(productId);
        }
    }

    /**
     * On failure no context has been stored yet, so clearing the flag, the key and the payment UI
     * is all the cleanup needed.
     */
    private void onOrderCreated(BusinessResult created, String productId, String productKind) {
        if (!created.ok) {
            activeFlowKey = null;
            flowBusy.set(false);
            setPaymentUi(false);
            failStart(created.errorCode, "order create failed");
            telemetry.trackTransportError("recharge/create", created.errorCode, -1);
            return;
        }
        persistProvisionalContext(productId, productKind, created.getOrderNo());
        launchBillingFlow(productId);
    }

    /**
     * With an order number the key comes from stableKey(product, order); without one it is
     * "purchase:pending-" plus a random UUID, so each such start gets its own row, which
     * onFlowCanceled may later delete.
     */
    private void persistProvisionalContext(String productId, String productKind, String orderNo) {
        String key;
        if (orderNo != null && !orderNo.isEmpty()) {
            key = TransactionKeys.stableKey(productId, orderNo, null, null);
        } else {
            key = "purchase:pending-" + UUID.randomUUID();
        }
        long now = System.currentTimeMillis();
        // The provisional row has no sealed token, an empty token hash, purchase state 0 and
        // attempt count 0, starts in ORDER_CREATED, and its created and updated times are equal.
        OrderContext ctx = new OrderContext(
                key,
                "purchase",
                productId,
                productKind,
                config.paymentBackendMode.name(),
                orderNo,
                null,
                "",
                null,
                null,
                null,
                null,
                "ORDER_CREATED",
                0,
                0,
                now,
                now);
        store.upsert(ctx);
        // Set only after the upsert, so launchBillingFlow can read the order number back through
        // store.find.
        activeFlowKey = key;
        // When there is no order number, null is passed to putOpt for orderNo.
        dispatcher.emit("PurchaseStarted",
                Json.object().put("productId", productId)
                        .putOpt("orderNo", orderNo == null || orderNo.isEmpty() ? null : orderNo));
        SdkLogger.i("purchase started " + ctx.auditSummary());
    }

    /**
     * Queries details for just this product and finishes on the main thread; on success the flow
     * stays busy until purchase updates arrive.
     */
    private void launchBillingFlow(final String productId) {
        billing.queryProducts(Collections.singletonList(productId),
                new BillingManager.ProductDetailsCallback() {
                    @Override
                    public void onResult(final List<ProductDetails> details, final String errorCode) {
                        MainThreadExecutor.post(new Runnable() {
                            @Override public void run() {
                                // An error code wins over an empty detail list; with no code, for
                                // example an empty list, the failure is reported as
                                // CATALOG_INVALID.
                                if (errorCode != null && !errorCode.isEmpty() || details.isEmpty()) {
                                    failStart(errorCode != null && !errorCode.isEmpty()
                                            ? errorCode : "CATALOG_INVALID",
                                            "product details unavailable");
                                    // Only the busy flag, key and UI are reset; the provisional
                                    // context stays in the store.
                                    clearActiveFlow();
                                    return;
                                }
                                final ProductDetails details0 = details.get(0);
                                final Activity activity = activityProvider.activity();
                                if (activity == null) {
                                    failStart("ACTIVITY_UNAVAILABLE", "no attached activity");
                                    clearActiveFlow();
                                    return;
                                }
                                int rc;
                                try {
                                    // The order number is re-read from the stored context and
                                    // passed as the fourth argument; it is null when no order was
                                    // created.
                                    OrderContext ctx = activeFlowKey == null
                                            ? null : store.find(activeFlowKey);
                                    String orderNo = ctx == null ? null : ctx.orderNo;
                                    rc = billing.launchPurchase(activity, details0, null, orderNo);
                                } catch (RuntimeException e) {
                                    SdkLogger.e("launchPurchase threw: " + e, e);
                                    failStart("BILLING_UNAVAILABLE",
                                            "launchPurchase exception: " + e);
                                    clearActiveFlow();
                                    return;
                                }
                                // Any non-zero return code counts as a failed launch, with the
                                // code included in the message.
                                if (rc != 0) {
                                    failStart("BILLING_UNAVAILABLE",
                                            "launch failed: " + rc);
                                    clearActiveFlow();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Also called by onBillingReady, so availability can be set from either path.
     */
    public void onBillingAvailability(boolean available) {
        billingAvailable = available;
    }

    // --- BillingManager.Listener ---
    @Override
    public void onBillingReady(boolean available, String errorCode) {
        // Availability follows the ready flag alone; errorCode is not used.
        onBillingAvailability(available);
    }

    /**
     * An empty list while a flow is active is taken as the user canceling; otherwise pending
     * purchases are recorded, purchased ones are verified and every other state is skipped.
     */
    @Override
    public void onPurchasesObserved(List<Purchase> purchases) {
        if (purchases.isEmpty()) {
            if (flowBusy.get() && activeFlowKey != null) {
                onFlowCanceled();
            }
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                onPurchasePending(purchase);
                continue;
            }
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            observePurchase(purchase, false);
        }
    }

    /**
     * Reports the consume or acknowledge outcome started by finalizePurchase; tokens with no
     * matching context are ignored.
     */
    @Override
    public void onPurchaseOperationResult(String token, boolean consume, int responseCode, boolean ok) {
        OrderContext ctx = findContextByToken(token);
        if (ctx == null) return;
        if (ok) {
            store.upsert(withState(ctx, "COMPLETED"));
            // The row is set to COMPLETED first and then reduced to its audit form.
            store.reduceToAudit(ctx.transactionKey);
            dispatcher.emit("PurchaseFinished",
                    Json.object().put("transactionKey", ctx.transactionKey)
                            .put("localHandled", true)
                            .put("finalizationState", "COMPLETED"));
            telemetry.trackBuiltIn("sdk_billing_result",
                    Json.object().put("result", "finalized"));
            // Only the flow whose key matches is released; a finalization from recovery leaves a
            // running flow alone.
            if (ctx.transactionKey.equals(activeFlowKey)) {
                flowBusy.set(false);
                activeFlowKey = null;
                setPaymentUi(false);
            }
            return;
        }
        // A failed finalization is kept as FINALIZATION_PENDING, so finishPurchase reports that
        // state and retryFinalization can resend the request.
        store.upsert(withState(ctx, "FINALIZATION_PENDING"));
        dispatcher.emit("PurchaseFinished",
                Json.object().put("transactionKey", ctx.transactionKey)
                        .put("localHandled", true)
                        .put("finalizationState", "FINALIZATION_PENDING"));
        telemetry.trackBuiltIn("sdk_billing_result",
                Json.object().put("result", "finalization_failed")
                        .put("error_code", String.valueOf(responseCode)));
    }

    /**
     * The provisional row is deleted only when it has neither a token nor a backend order number;
     * a row with an order number stays so recoverContext can query the order.
     */
    private void onFlowCanceled() {
        // Read before activeFlowKey is cleared, since the lookup goes through that key.
        String productId = currentProductId();
        if (activeFlowKey != null) {
            OrderContext ctx = store.find(activeFlowKey);
            if (ctx != null && ctx.purchaseTokenSealed == null && ctx.orderNo == null) {
                store.delete(ctx.transactionKey);
            }
        }
        activeFlowKey = null;
        flowBusy.set(false);
        setPaymentUi(false);
        dispatcher.emit("PurchaseCanceled",
                Json.object().put("productId", productId == null ? "" : productId));
        telemetry.trackBuiltIn("sdk_billing_result",
                Json.object().put("result", "canceled"));
    }

    /**
     * Stores purchase state PENDING on the matched context and releases the flow if that context
     * is the active one; the purchase is verified later, once it is reported as purchased.
     */
    private void onPurchasePending(Purchase purchase) {
        OrderContext ctx = attachPurchaseFacts(purchase);
        if (ctx != null) {
            // This upsert also persists the token facts that attachPurchaseFacts may have returned
            // unsaved.
            store.upsert(withPurchaseState(ctx, Purchase.PurchaseState.PENDING));
        }
        dispatcher.emit("PurchasePending",
                Json.object().put("productId", firstProduct(purchase)));
        setPaymentUi(false);
        if (ctx != null && ctx.transactionKey.equals(activeFlowKey)) {
            flowBusy.set(false);
            activeFlowKey = null;
        }
    }

    /**
     * restore only selects the chain name passed to verification, "startup_restore" or "purchase".
     */
    public void observePurchase(Purchase purchase, boolean restore) {
        OrderContext ctx = attachPurchaseFacts(purchase);
        if (ctx == null) return;
        // Contexts already completed or handed to the host are not verified again, so repeated
        // reports of the same purchase do nothing.
        if ("COMPLETED".equals(ctx.resultState)
                || "HOST_HANDLED".equals(ctx.resultState)) {
            return;
        }
        // Persists the token facts from attachPurchaseFacts along with the new state before
        // verification starts.
        store.upsert(withState(ctx, "PURCHASE_OBSERVED"));
        if (restore) {
            verifyContext(ctx, "startup_restore", 0);
        } else {
            verifyContext(ctx, "purchase", 0);
        }
    }

    /**
     * Matching order: a row with the same token hash is returned unchanged; else the active flow's
     * row; else the first unfinished row for the same product with no token; else a new row is
     * created and saved.
     */
    private OrderContext attachPurchaseFacts(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        String orderId = purchase.getOrderId();
        String productId = firstProduct(purchase);
        String tokenHash = TransactionKeys.tokenHash(token);
        OrderContext existing = store.findByTokenHash(tokenHash);
        if (existing != null) {
            return existing;
        }
        OrderContext ctx = activeFlowKey == null ? null : store.find(activeFlowKey);
        if (ctx == null) {
            // Picks an unfinished provisional row for this product, such as one left after the app
            // restarted mid-flow.
            for (OrderContext row : store.loadUnfinished()) {
                if (productId != null && productId.equals(row.productId)
                        && row.purchaseTokenSealed == null) {
                    ctx = row;
                    break;
                }
            }
        }
        if (ctx == null) {
            // Products missing from the catalog default to "consumable", so finishPurchase will
            // consume them.
            String kind = "consumable";
            ProductInfo info = productId == null ? null : catalog.byProductId(productId);
            if (info != null) {
                kind = info.productKind;
            }
            // A purchase with no matched context is keyed by product, token and orderId, with no
            // order number.
            String key = TransactionKeys.stableKey(productId, null, token, orderId);
            long now = System.currentTimeMillis();
            // Created already as PURCHASE_OBSERVED with purchase state PURCHASED; for a pending
            // purchase onPurchasePending then overwrites the state with PENDING.
            ctx = new OrderContext(
                    key,
                    "purchase",
                    productId == null ? "" : productId,
                    kind,
                    config.paymentBackendMode.name(),
                    null,
                    cryptoBox.seal(token),
                    tokenHash,
                    orderId,
                    null,
                    null,
                    null,
                    "PURCHASE_OBSERVED",
                    Purchase.PurchaseState.PURCHASED,
                    0,
                    now,
                    now);
            store.upsert(ctx);
            return ctx;
        }
        // Recomputed with the token and orderId now known; if it differs, the row is moved to the
        // new key by deleting the old one, and activeFlowKey follows it.
        String newKey = TransactionKeys.stableKey(ctx.productId, ctx.orderNo, token, orderId);
        if (!newKey.equals(ctx.transactionKey)) {
            String previousKey = ctx.transactionKey;
            store.delete(previousKey);
            ctx = new OrderContext(
                    newKey,
                    ctx.source,
                    ctx.productId,
                    ctx.productKind,
                    ctx.paymentBackendMode,
                    ctx.orderNo,
                    cryptoBox.seal(token),
                    tokenHash,
                    orderId,
                    ctx.rewardJson,
                    ctx.grantId,
                    ctx.projectionJson,
                    ctx.resultState,
                    ctx.purchaseState,
                    ctx.attemptCount,
                    ctx.createdAt,
                    System.currentTimeMillis());
            store.upsert(ctx);
            if (previousKey.equals(activeFlowKey)) {
                activeFlowKey = newKey;
            }
            return ctx;
        }
        // Same key: a copy with the sealed token, hash and orderId is returned without saving;
        // both callers upsert it.
        ctx = new OrderContext(ctx.transactionKey, ctx.source, ctx.productId, ctx.productKind,
                ctx.paymentBackendMode, ctx.orderNo, cryptoBox.seal(token), tokenHash, orderId,
                ctx.rewardJson, ctx.grantId, ctx.projectionJson, ctx.resultState, ctx.purchaseState,
                ctx.attemptCount, ctx.createdAt, System.currentTimeMillis());
        return ctx;
    }

    // --- verify / recovery ---
    public void verifyContext(final OrderContext ctx, final String chain, int attemptCount) {
        // Emitted for every attempt, including the first with attempt 0.
        dispatcher.emit("RecoveryStateChanged",
                Json.object().put("chain", chain).put("attempt", attemptCount));
        String token = cryptoBox.unseal(ctx.purchaseTokenSealed);
        // Without a token nothing is sent and no recovery is requested; the context stays as
        // stored.
        if (token == null || token.isEmpty()) {
            SdkLogger.w("verify skipped: no purchase token " + ctx.auditSummary());
            return;
        }
        // A null orderId is sent as an empty string; the adapter context carries the key, kind,
        // order number, backend mode, attempt count and any catalog extra.
        final PurchaseRequest req = new PurchaseRequest(
                ctx.productId,
                token,
                ctx.orderId == null ? "" : ctx.orderId,
                ctx.orderNo,
                buildAdapterContext(ctx, attemptCount));
        gateway.verifyPurchase(req, new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        handleVerification(ctx, result, chain);
                    }
                });
            }
        });
    }

    /**
     * Direct success needs ok, no grant, data.verified true and status "paid" in any case; grant
     * success needs ok with a grant; anything else is a rejection.
     */
    private void handleVerification(OrderContext ctx, BusinessResult result, String chain) {
        boolean directOk = result.ok && !result.hasGrant()
                && result.data.optBoolean("verified", false)
                && "paid".equalsIgnoreCase(result.data.optString("status", ""));
        boolean grantOk = result.ok && result.hasGrant();
        boolean rejected = !directOk && !grantOk;

        if (rejected) {
            // A pending grant or status goes to recovery under the chain "proxy_pending", whatever
            // chain this call came from.
            if ("PENDING".equalsIgnoreCase(result.getGrantStatus())
                    || "pending".equalsIgnoreCase(result.data.optString("status", ""))) {
                requestRecovery(ctx, "proxy_pending", "PENDING");
                return;
            }
            // Retryable errors are retried under the same chain with the gateway's error code.
            if (result.retryable) {
                telemetry.trackTransportError("verify", result.errorCode, -1);
                requestRecovery(ctx, chain, result.errorCode);
                return;
            }
            // A final rejection releases the flow only if this context is the active one; the row
            // is not removed.
            endActiveFlowIfNeeded(ctx.transactionKey, true);
            dispatcher.emit("PurchaseStartFailed",
                    Json.object().put("errorCode",
                            result.errorCode.isEmpty() ? "SERVER_REJECTED" : result.errorCode)
                            .put("message", result.message));
            telemetry.trackBuiltIn("sdk_billing_result",
                    Json.object().put("result", "rejected")
                            .put("error_code", result.errorCode.isEmpty()
                                    ? "SERVER_REJECTED" : result.errorCode));
            return;
        }

        // The server may return a different transaction key; an empty one keeps the current key.
        String nextKey = result.getTransactionKey();
        if (nextKey.isEmpty()) {
            nextKey = ctx.transactionKey;
        }
        OrderContext next;
        // The grant path keeps the grant id and projection and drops the reward; the direct path
        // keeps the reward and prefers a non-empty server orderId over the stored one.
        if (grantOk) {
            String projectionJson = result.getProjection() == null
                    ? null : result.getProjection().toString();
            next = new OrderContext(
                    nextKey,
                    ctx.source,
                    ctx.productId,
                    ctx.productKind,
                    ctx.paymentBackendMode,
                    ctx.orderNo,
                    ctx.purchaseTokenSealed,
                    ctx.purchaseTokenHash,
                    ctx.orderId,
                    null,
                    result.getGrantId(),
                    projectionJson,
                    "VERIFIED",
                    ctx.purchaseState,
                    ctx.attemptCount,
                    ctx.createdAt,
                    System.currentTimeMillis());
        } else {
            String rewardJson = extractRewardJson(result.data);
            String orderId = result.getOrderId().isEmpty() ? ctx.orderId : result.getOrderId();
            next = new OrderContext(
                    nextKey,
                    ctx.source,
                    ctx.productId,
                    ctx.productKind,
                    ctx.paymentBackendMode,
                    ctx.orderNo,
                    ctx.purchaseTokenSealed,
                    ctx.purchaseTokenHash,
                    orderId,
                    rewardJson,
                    null,
                    null,
                    "VERIFIED",
                    ctx.purchaseState,
                    ctx.attemptCount,
                    ctx.createdAt,
                    System.currentTimeMillis());
        }
        // The old row is deleted before the new one is saved, so a rekeyed context never exists
        // under both keys.
        if (!nextKey.equals(ctx.transactionKey)) {
            store.delete(ctx.transactionKey);
        }
        store.upsert(next);
        // A non-null grant id selects the ServerGrantResult event; otherwise PurchaseVerified is
        // emitted.
        if (next.grantId != null) {
            cacheAndDispatchProxyResult(next);
        } else {
            cacheAndDispatchDirectResult(next);
        }
        // The flow is released once verification succeeds, before the host finishes the purchase,
        // and only when the verified key equals activeFlowKey.
        endActiveFlowIfNeeded(next.transactionKey, false);
        telemetry.trackBuiltIn("sdk_billing_result",
                Json.object().put("result", grantOk ? "granted" : "verified"));
    }

    /**
     * Resets the three pieces of flow state together; callers use it after failStart on launch
     * failures.
     */
    private void clearActiveFlow() {
        flowBusy.set(false);
        activeFlowKey = null;
        setPaymentUi(false);
    }

    /**
     * Retryable failures go to recovery under the chain "verify"; others release a matching active
     * flow and emit PurchaseStartFailed with an empty message.
     */
    private void handleVerificationFailure(OrderContext ctx, String errorCode, boolean retryable) {
        if (retryable) {
            requestRecovery(ctx, "verify", errorCode);
            return;
        }
        endActiveFlowIfNeeded(ctx.transactionKey, true);
        dispatcher.emit("PurchaseStartFailed",
                Json.object().put("errorCode", errorCode).put("message", ""));
    }

    /**
     * The payload string from PurchaseResult is parsed back into JSON so the event carries an
     * object.
     */
    private void cacheAndDispatchDirectResult(OrderContext ctx) {
        String payload = PurchaseResult.buildDirectPayload(
                ctx.transactionKey, ctx.productId, ctx.rewardJson, ctx.orderId, ctx.updatedAt);
        dispatcher.emit("PurchaseVerified", Json.parse(payload));
    }

    /**
     * Same as the direct case, but the payload carries the grant id and projection instead of the
     * reward.
     */
    private void cacheAndDispatchProxyResult(OrderContext ctx) {
        String payload = PurchaseResult.buildProxyPayload(
                ctx.transactionKey, ctx.productId, ctx.grantId, ctx.projectionJson, ctx.updatedAt);
        dispatcher.emit("ServerGrantResult", Json.parse(payload));
    }

    /** Host signals end of processing; SDK calls billing.finalizePurchase. */
    public void finishPurchase(String transactionKey, boolean localHandled) {
        // An unknown key is answered with finalizationState NOT_FOUND rather than an error.
        final OrderContext ctx = store.find(transactionKey);
        if (ctx == null) {
            dispatcher.emit("PurchaseFinished",
                    Json.object().put("transactionKey", transactionKey)
                            .put("localHandled", localHandled)
                            .put("finalizationState", "NOT_FOUND"));
            return;
        }
        // Terminal or already-finalizing contexts just report their current state; billing is not
        // called again.
        if ("COMPLETED".equals(ctx.resultState)
                || "HOST_HANDLED".equals(ctx.resultState)
                || "FINALIZATION_PENDING".equals(ctx.resultState)) {
            dispatcher.emit("PurchaseFinished",
                    Json.object().put("transactionKey", transactionKey)
                            .put("localHandled", localHandled)
                            .put("finalizationState", ctx.resultState));
            return;
        }
        // When the host did not handle the purchase, the row goes back to VERIFIED, NOT_FINISHED
        // is reported and recovery is requested under "host_retry".
        if (!localHandled) {
            store.upsert(withState(ctx, "VERIFIED"));
            dispatcher.emit("PurchaseFinished",
                    Json.object().put("transactionKey", transactionKey)
                            .put("localHandled", false)
                            .put("finalizationState", "NOT_FINISHED"));
            requestRecovery(ctx, "host_retry", "HOST_NOT_HANDLED");
            return;
        }
        // HOST_HANDLED is stored before finalization, so a repeated finishPurchase returns early
        // instead of finalizing twice.
        store.upsert(withState(ctx, "HOST_HANDLED"));
        // Every kind except "non_consumable" is consumed, including unknown kinds.
        final boolean consumable = !"non_consumable".equals(ctx.productKind);
        MainThreadExecutor.post(new Runnable() {
            @Override public void run() {
                String token = cryptoBox.unseal(ctx.purchaseTokenSealed);
                // Without a token there is nothing to finalize, so the row is marked COMPLETED and
                // reported at once.
                if (token == null || token.isEmpty()) {
                    store.upsert(withState(ctx, "COMPLETED"));
                    dispatcher.emit("PurchaseFinished",
                            Json.object().put("transactionKey", transactionKey)
                                    .put("localHandled", true)
                                    .put("finalizationState", "COMPLETED"));
                    return;
                }
                // The outcome arrives later through onPurchaseOperationResult.
                billing.finalizePurchase(token, consumable);
            }
        });
    }

    /**
     * With a token the purchase is resubmitted, through submitPurchase when an order number exists
     * or recoverPurchase otherwise; without a token the backend order, if any, is queried for
     * purchase facts.
     */
    public void recoverContext(final OrderContext ctx, final String chain, int attempt) {
        String token = cryptoBox.unseal(ctx.purchaseTokenSealed);
        if (token != null && !token.isEmpty()) {
            PurchaseRequest req = new PurchaseRequest(
                    ctx.productId,
                    token,
                    ctx.orderId == null ? "" : ctx.orderId,
                    ctx.orderNo,
                    buildAdapterContext(ctx, attempt));
            BusinessGateway.Callback cb = new BusinessGateway.Callback() {
                @Override public void onResult(final BusinessResult result) {
                    MainThreadExecutor.post(new Runnable() {
                        @Override public void run() {
                            handleVerification(ctx, result, chain);
                        }
                    });
                }
            };
            if (ctx.orderNo != null && !ctx.orderNo.isEmpty()) {
                gateway.submitPurchase(ctx.orderNo, ctx.productId, token,
                        ctx.orderId == null ? "" : ctx.orderId, cb);
            } else {
                gateway.recoverPurchase(req, cb);
            }
            return;
        }
        // No token and no order number leaves nothing to recover, so the row is deleted.
        if (ctx.orderNo == null || ctx.orderNo.isEmpty()) {
            store.delete(ctx.transactionKey);
            return;
        }
        // Without order-query support the row is left as is.
        if (!gateway.supportsOrderQuery()) {
            return;
        }
        gateway.queryOrder(ctx.orderNo, new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        if (result.ok) {
                            attachFactsFromQuery(ctx, result);
                        } else {
                            // The failure code comes from data.code, with -1 when missing; 400 or
                            // 404 is taken as the order not existing, so the row is deleted and a
                            // matching flow released.
                            int code = result.data.optInt("code", -1);
                            if (code == 400 || code == 404) {
                                store.delete(ctx.transactionKey);
                                endActiveFlowIfNeeded(ctx.transactionKey, true);
                            } else {
                                dispatcher.emit("RecoveryStateChanged",
                                        Json.object().put("chain", chain).put("attempt", attempt));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the context from an order query and verifies it under "query_restore"; a query
     * token replaces the stored sealed token and hash, otherwise the stored ones are kept.
     */
    private void attachFactsFromQuery(OrderContext ctx, BusinessResult result) {
        String rewardJson = extractRewardJson(result.data);
        String transactionKey = result.getTransactionKey();
        String token = result.data.optString("purchase_token", "");
        if (transactionKey.isEmpty()) {
            transactionKey = ctx.transactionKey;
        }
        if (rewardJson == null && token.isEmpty()) {
            return;
        }
        String sealed = token.isEmpty() ? ctx.purchaseTokenSealed : cryptoBox.seal(token);
        String hash = token.isEmpty() ? ctx.purchaseTokenHash : TransactionKeys.tokenHash(token);
        String orderId = result.getOrderId().isEmpty() ? ctx.orderId : result.getOrderId();
        // The state goes back to PURCHASE_OBSERVED and the grant fields are cleared, since
        // verification will set them again.
        OrderContext next = new OrderContext(
                transactionKey,
                ctx.source,
                ctx.productId,
                ctx.productKind,
                ctx.paymentBackendMode,
                ctx.orderNo,
                sealed,
                hash,
                orderId,
                rewardJson,
                null,
                null,
                "PURCHASE_OBSERVED",
                ctx.purchaseState,
                ctx.attemptCount,
                ctx.createdAt,
                System.currentTimeMillis());
        // As in handleVerification, a new key from the server replaces the old row.
        if (!transactionKey.equals(ctx.transactionKey)) {
            store.delete(ctx.transactionKey);
        }
        store.upsert(next);
        verifyContext(next, "query_restore", 0);
    }

    /**
     * A context with no token is marked COMPLETED without an event; otherwise finalization is
     * resent and reported through onPurchaseOperationResult.
     */
    public void retryFinalization(final OrderContext ctx) {
        String token = cryptoBox.unseal(ctx.purchaseTokenSealed);
        if (token == null || token.isEmpty()) {
            store.upsert(withState(ctx, "COMPLETED"));
            return;
        }
        boolean consumable = !"non_consumable".equals(ctx.productKind);
        billing.finalizePurchase(token, consumable);
    }

    /**
     * The attempt reported is the stored attemptCount, not the one passed to verification.
     */
    private void requestRecovery(OrderContext ctx, String chain, String errorCode) {
        dispatcher.emit("RecoveryStateChanged",
                Json.object().put("chain", chain).put("attempt", ctx.attemptCount));
        // Read once into a local so a concurrent setRecoveryDelegate cannot change it between the
        // check and the call.
        RecoveryDelegate delegate = recoveryDelegate;
        if (delegate != null) {
            delegate.scheduleRecovery(ctx, chain, errorCode);
        }
    }

    public void setRecoveryDelegate(RecoveryDelegate delegate) {
        this.recoveryDelegate = delegate;
    }

    public void restorePurchases(List<com.android.billingclient.api.Purchase> purchases) {
        RecoveryDelegate delegate = recoveryDelegate;
        if (delegate != null) {
            delegate.onPurchasesRestored(purchases);
        }
    }

    /**
     * Uses product details already held by billing; an empty string means no details or no
     * one-time offer.
     */
    public String cachedLocalizedPrice(String productId) {
        ProductDetails details = billing.findDetails(productId);
        if (details == null) return "";
        ProductDetails.OneTimePurchaseOfferDetails offer =
                details.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getFormattedPrice() : "";
    }

    /**
     * Queries details for all enabled catalog products; the callback does nothing with the result.
     */
    public void prefetchCatalogPrices() {
        List<String> ids = new ArrayList<String>();
        for (ProductInfo p : catalog.getProducts()) {
            if (p.enabled) ids.add(p.productId);
        }
        if (ids.isEmpty()) return;
        billing.queryProducts(ids, new BillingManager.ProductDetailsCallback() {
            @Override public void onResult(List<ProductDetails> details, String errorCode) {
            }
        });
    }

    /**
     * Hides the payment UI and reports the failure, but leaves flowBusy and activeFlowKey to the
     * caller.
     */
    private void failStart(String errorCode, String message) {
        SdkLogger.w("purchase start failed: " + errorCode);
        setPaymentUi(false);
        dispatcher.emit("PurchaseStartFailed",
                Json.object().put("errorCode", errorCode).put("message", message));
        telemetry.trackBuiltIn("sdk_billing_result",
                Json.object().put("result", "start_failed").put("error_code", errorCode));
    }

    /**
     * The message key is "payment_processing" when showing and empty when hiding.
     */
    private void setPaymentUi(boolean visible) {
        dispatcher.emit("PaymentUiStateChanged",
                Json.object().put("visible", visible)
                        .put("messageKey", visible ? "payment_processing" : ""));
    }

    /**
     * A matching key releases the flow; a failure for another key hides the UI only when no flow
     * is running, so a running flow keeps its UI.
     */
    private void endActiveFlowIfNeeded(String transactionKey, boolean failed) {
        if (transactionKey != null && transactionKey.equals(activeFlowKey)) {
            activeFlowKey = null;
            flowBusy.set(false);
            setPaymentUi(false);
        } else if (failed && !flowBusy.get()) {
            setPaymentUi(false);
        }
    }

    private OrderContext findContextByToken(String token) {
        return store.findByTokenHash(TransactionKeys.tokenHash(token));
    }

    /**
     * Returns an empty string when no flow is active or its row is gone.
     */
    private String currentProductId() {
        OrderContext ctx = activeFlowKey == null ? null : store.find(activeFlowKey);
        return ctx == null ? "" : ctx.productId;
    }

    /**
     * Produces a JSON string such as
     * {"transactionKey":...,"productKind":...,"orderNo":"","paymentBackendMode":...,"attemptCount":0};
     * "extra" is added only when the catalog entry has non-empty extraJson.
     */
    private String buildAdapterContext(OrderContext ctx, int attempt) {
        ProductInfo info = catalog.byProductId(ctx.productId);
        Json.Obj adapterContext = Json.object()
                .put("transactionKey", ctx.transactionKey)
                .put("productKind", ctx.productKind)
                .put("orderNo", ctx.orderNo == null ? "" : ctx.orderNo)
                .put("paymentBackendMode", config.paymentBackendMode.name())
                .put("attemptCount", attempt);
        if (info != null && info.extraJson != null && !info.extraJson.isEmpty()) {
            adapterContext.put("extra", Json.parse(info.extraJson));
        }
        return adapterContext.toString();
    }

    /**
     * Only the first product of a purchase is used; an empty string is returned when there are
     * none.
     */
    private static String firstProduct(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products == null || products.isEmpty() ? "" : products.get(0);
    }

    /**
     * Prefers a "reward" object, then a "reward_json" string, and falls back to "{}".
     */
    private static String extractRewardJson(JSONObject data) {
        JSONObject reward = data.optJSONObject("reward");
        if (reward != null) return reward.toString();
        String json = data.optString("reward_json", "");
        return json.isEmpty() ? "{}" : json;
    }

    /**
     * Copies every field, replaces the result state and refreshes updatedAt.
     */
    private static OrderContext withState(OrderContext ctx, String resultState) {
        return new OrderContext(
                ctx.transactionKey,
                ctx.source,
                ctx.productId,
                ctx.productKind,
                ctx.paymentBackendMode,
                ctx.orderNo,
                ctx.purchaseTokenSealed,
                ctx.purchaseTokenHash,
                ctx.orderId,
                ctx.rewardJson,
                ctx.grantId,
                ctx.projectionJson,
                resultState,
                ctx.purchaseState,
                ctx.attemptCount,
                ctx.createdAt,
                System.currentTimeMillis());
    }

    /**
     * Copies every field, replaces the purchase state and refreshes updatedAt.
     */
    private static OrderContext withPurchaseState(OrderContext ctx, int purchaseState) {
        return new OrderContext(
                ctx.transactionKey,
                ctx.source,
                ctx.productId,
                ctx.productKind,
                ctx.paymentBackendMode,
                ctx.orderNo,
                ctx.purchaseTokenSealed,
                ctx.purchaseTokenHash,
                ctx.orderId,
                ctx.rewardJson,
                ctx.grantId,
                ctx.projectionJson,
                ctx.resultState,
                purchaseState,
                ctx.attemptCount,
                ctx.createdAt,
                System.currentTimeMillis());
    }
}
