/*
 * Drives the SDK startup as one stage machine. It checks that a UI delegate exists, loads the
 * legal bundle and applies the terms gate. It then signs in with a Google ID token, silently or
 * interactively, and exchanges it with the business gateway. After that it hands billing, cloud
 * sync and order recovery to the Host before reaching READY. Every stage change goes through
 * moveTo, which updates the shared stage, arms or disarms a startup watchdog, notifies the Host
 * and emits a BootstrapProgress event. Each asynchronous step is wrapped by beginTimedOperation,
 * which issues a flowToken, and a result or timeout acts only while its token is still current, so
 * late callbacks from an abandoned step are dropped.
 */
package com.privebex.sdk.bootstrap;

import android.os.SystemClock;

import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionInfo;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.BusinessResult;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.EventDispatcher;
import com.privebex.sdk.core.Json;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.SdkPreferences;
import com.privebex.sdk.core.UiModuleBridge;
import com.privebex.sdk.legal.LegalBundle;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.legal.TermsGate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The public entry points bootstrap, acceptLegalDocuments and loginInteractive are synchronized on
 * this instance, as are the token helpers. Stage reads go through the AtomicReference without the
 * lock.
 */
public final class BootstrapStateMachine {

    /**
     * Suppliers queried on demand: the UI delegate is read again at each config validation, and
     * the locale at each legal request and login.
     */
    public interface UiDelegateProvider { PriveBexSdkUiDelegate get(); }
    public interface LocaleResolver { String resolve(); }

    public interface BillingInitCallback { void onResult(boolean available, String errorCode); }
    /**
     * loadUncertain is stored as reported into cloudLoadUncertain; a cloud timeout stores false.
     */
    public interface CloudSyncCallback { void onResult(boolean ok, String errorCode, boolean loadUncertain); }
    public interface RecoveryCallback { void onResult(boolean registered, String errorCode); }

    /**
     * Implemented by the owner to observe stage changes and to run the three post-login steps. If
     * an onX step never calls its callback, the step's own timeout decides the outcome. onReady
     * follows the BootstrapReady event in finishReady.
     */
    public interface Host {
        void onStageChanged(BootstrapStage stage);
        void onBillingInitialize(BillingInitCallback callback);
        void onCloudInitialSync(CloudSyncCallback callback);
        void onStartupRecovery(RecoveryCallback callback);
        void onReady();
    }

    /**
     * Per-step timeouts in milliseconds. The AUTH and LEGAL values are lower bounds that
     * stepBudgetMs raises when the configured HTTP timeout plus HTTP_STEP_MARGIN_MS is larger.
     */
    private static final long SILENT_TIMEOUT_MS = 10_000L;
    private static final long INTERACTIVE_TIMEOUT_MS = 15_000L;
    private static final long AUTH_MIN_TIMEOUT_MS = 30_000L;
    private static final long LEGAL_MIN_TIMEOUT_MS = 20_000L;
    private static final long CLOUD_TIMEOUT_MS = 20_000L;
    private static final long BILLING_TIMEOUT_MS = 10_000L;
    private static final long RECOVERY_TIMEOUT_MS = 10_000L;

    private static final long HTTP_STEP_MARGIN_MS = 5_000L;
    /**
     * Lower bound for the whole pre-login watchdog; startupWatchdogBudgetMs may raise it.
     */
    private static final long STARTUP_WATCHDOG_MS = 60_000L;

    private final CommonSdkConfig config;
    private final EventDispatcher dispatcher;
    private final SdkPreferences prefs;
    private final SessionStore sessionStore;
    private final LegalRepository legalRepository;
    private final GoogleIdClient googleClient;
    private final UiDelegateProvider uiDelegateProvider;
    private final LocaleResolver localeResolver;
    private final BusinessGateway gateway;
    private final Host host;
    private final StartupWatchdog watchdog;

    /**
     * Read without the lock by currentStage, isReady and the watchdog and UI-health callbacks.
     */
    private final AtomicReference<BootstrapStage> stage = new AtomicReference<>(BootstrapStage.IDLE);

    /**
     * Set by the UI health sink when the UI reports it cannot be shown, and cleared when it
     * reports availability. It is checked at the start of each round.
     */
    private volatile boolean uiMountFailed;
    /**
     * Limits the built-in UI auto-install to one attempt per instance; resetFlowForRetry does not
     * clear it.
     */
    private boolean uiAutoInstallAttempted;

    private int flowToken;                // incremented per timed operation and retry to invalidate older callbacks
    /**
     * Wrapper Runnable of the single pending step timeout, kept so it can be removed from the
     * main-thread queue; null when no step is timed.
     */
    private Runnable activeTimeout;
    /**
     * Set when an interactive sign-in times out, and makes loginInteractive a no-op until
     * resetFlowForRetry clears it.
     */
    private volatile boolean interactiveAbandoned;
    /**
     * True once READY has been reached in this round. After that, auth failures return to
     * WAITING_INTERACTIVE_LOGIN instead of FAILED, and bootstrap may restart from that stage.
     */
    private volatile boolean bootstrapCompleted;
    /**
     * Last legal bundle received. Consent checks compare its policySetId with the stored
     * consent_policy_set preference.
     */
    private volatile LegalBundle pendingBundle;

    // Timing baselines for diagnostics
    private long roundStartedAt;             // start of the current bootstrap round
    /**
     * Each is set just before its request or wait begins; elapsedSince reports 0 while a baseline
     * is still 0.
     */
    private long legalRequestStartedAt;
    private long termsWaitStartedAt;
    private long authRequestStartedAt;

    /**
     * Outcomes of login and the post-login steps, recorded as each completes or times out; safe
     * stores null codes as empty strings.
     */
    private volatile String authenticatedDisplayName = "";
    private volatile boolean authenticatedNewUser;
    private volatile boolean billingAvailable;
    private volatile String billingErrorCode = "";
    private volatile boolean cloudSyncOk;
    private volatile String cloudSyncErrorCode = "";
    private volatile boolean cloudLoadUncertain;
    private volatile boolean recoveryRegistered;
    private volatile String recoveryErrorCode = "";
    /**
     * Last payload sent by emitBlocked, kept so a blocked state can be re-emitted.
     */
    private volatile String lastBlockedErrorCode = "";
    private volatile boolean lastBlockedRetryable = true;
    private volatile String lastBlockedMessage = "";

    public BootstrapStateMachine(CommonSdkConfig config, EventDispatcher dispatcher,
                                 SdkPreferences prefs, SessionStore sessionStore, LegalRepository legalRepository,
                                 GoogleIdClient googleClient, UiDelegateProvider uiDelegateProvider,
                                 LocaleResolver localeResolver, BusinessGateway gateway, Host host) {
        this.config = config;
        this.dispatcher = dispatcher;
        this.prefs = prefs;
        this.sessionStore = sessionStore;
        this.legalRepository = legalRepository;
        this.googleClient = googleClient;
        this.uiDelegateProvider = uiDelegateProvider;
        this.localeResolver = localeResolver;
        this.gateway = gateway;
        this.host = host;
        // The watchdog budget is computed once here from the config, and its timer runs on the
        // main-thread executor through MainThreadScheduler.
        this.watchdog = new StartupWatchdog(new MainThreadScheduler(), startupWatchdogBudgetMs(),
                new Runnable() {
                    @Override public void run() { onStartupWatchdogTimeout(); }
                });
        // Registers a sink on the static UiModuleBridge; shutdown unregisters it by passing null.
        UiModuleBridge.setUiHealthSink(new UiModuleBridge.UiHealthSink() {
            @Override public void onUiUnavailable(String errorCode, String message) {
                BootstrapStateMachine.this.onUiUnavailable(errorCode, message);
            }
            @Override public void onUiAvailable() {
                uiMountFailed = false;
            }
        });
    }

    /**
     * Stops the watchdog and any pending step timeout and unregisters the UI sink; it does not
     * change the stage.
     */
    public synchronized void shutdown() {
        watchdog.disarm();
        clearTimedOperation();
        UiModuleBridge.setUiHealthSink(null);
    }

    public BootstrapStage currentStage() { return stage.get(); }
    public boolean isReady() { return stage.get() == BootstrapStage.READY; }

    /**
     * True only when a non-empty bundle is pending and TermsGate accepts the stored consent for
     * its policy set.
     */
    public synchronized boolean hasAcceptedCurrentTerms() {
        LegalBundle bundle = pendingBundle;
        return bundle != null && !bundle.isEmpty()
                && TermsGate.isConsented(bundle.policySetId, prefs.getString("consent_policy_set", ""));
    }

    public synchronized boolean bootstrap() {
        BootstrapStage current = stage.get();
        // A new round may start from IDLE, from either blocked stage, or from
        // WAITING_INTERACTIVE_LOGIN once a round has completed. Any other stage, such as a step in
        // flight, is left running and false is returned.
        if (current != BootstrapStage.IDLE && current != BootstrapStage.FAILED
                && current != BootstrapStage.BLOCKED_PRE_LOGIN
                && (!bootstrapCompleted || current != BootstrapStage.WAITING_INTERACTIVE_LOGIN)) {
            SdkLogger.w("bootstrap ignored in stage " + current);
            reEmitBlockedForCurrentStage(current);
            return false;
        }
        // Outstanding tokens are invalidated before the new round starts, so callbacks from the
        // previous attempt are ignored.
        resetFlowForRetry();
        runFromConfigValidation();
        return true;
    }

    /**
     * Repeats the last BootstrapBlocked event for FAILED or BLOCKED_PRE_LOGIN, defaulting to
     * STARTUP_TIMEOUT if no code was recorded.
     */
    private void reEmitBlockedForCurrentStage(BootstrapStage current) {
        if (current == BootstrapStage.FAILED || current == BootstrapStage.BLOCKED_PRE_LOGIN) {
            String code = lastBlockedErrorCode == null || lastBlockedErrorCode.isEmpty()
                    ? "STARTUP_TIMEOUT" : lastBlockedErrorCode;
            emitBlocked(code, lastBlockedRetryable, lastBlockedMessage);
        }
    }

    /**
     * Stage changes follow a fixed order. The stage is stored first, so host and event listeners
     * that query currentStage see the new value; then the watchdog, the host and BootstrapProgress
     * listeners are told. The stage field carries statusKey, not the enum name.
     */
    private void moveTo(BootstrapStage target) {
        stage.set(target);
        syncWatchdog(target);
        host.onStageChanged(target);
        dispatcher.emit("BootstrapProgress", Json.object()
                .put("stage", target.statusKey)
                .put("progress", target.progress)
                .put("statusKey", target.statusKey));
    }

    /**
     * The watchdog is armed only in the automatic pre-login stages. The two user-waiting stages,
     * the post-login steps and the terminal stages disarm it.
     */
    private void syncWatchdog(BootstrapStage target) {
        switch (target) {
            case CONFIG_VALIDATING:
            case LEGAL_FETCHING:
            case TERMS_GATE:
            case SILENT_SIGNING_IN:
            case AUTHENTICATING:
                watchdog.arm();
                break;
            default:
                watchdog.disarm();
                break;
        }
    }

    /**
     * Runs when the watchdog expires. READY, IDLE and the blocked stages are left alone. Otherwise
     * pending Google requests are cancelled, an interactive flow is aborted when authenticating,
     * and blockPreLogin invalidates the step token so its late result is discarded.
     */
    private void onStartupWatchdogTimeout() {
        BootstrapStage current = stage.get();
        if (current == BootstrapStage.READY || current == BootstrapStage.FAILED
                || current == BootstrapStage.BLOCKED_PRE_LOGIN || current == BootstrapStage.IDLE) {
            return;
        }
        SdkLogger.w("startup watchdog fired in stage " + current);
        emitDiagnostic("startup_watchdog", elapsedSince(roundStartedAt), 0, "STARTUP_TIMEOUT");
        googleClient.cancelPending();
        if (current == BootstrapStage.AUTHENTICATING) {
            googleClient.abortInteractiveFlow();
        }
        blockPreLogin("STARTUP_TIMEOUT", true);
    }

    /**
     * The flag makes the next round block at config validation. During an active round the machine
     * blocks at once: with UI_CREATE_FAILED in the two waiting stages, and elsewhere with the
     * reported code, or UI_CREATE_FAILED when that code is empty.
     */
    private void onUiUnavailable(String errorCode, String message) {
        uiMountFailed = true;
        SdkLogger.e("built-in ui unavailable: " + safe(message), null);
        BootstrapStage current = stage.get();
        if (current == BootstrapStage.IDLE || current == BootstrapStage.READY
                || current == BootstrapStage.FAILED || current == BootstrapStage.BLOCKED_PRE_LOGIN) {
            return;
        }
        if (current == BootstrapStage.WAITING_TERMS_ACCEPTANCE
                || current == BootstrapStage.WAITING_INTERACTIVE_LOGIN) {
            blockPreLogin("UI_CREATE_FAILED", true);
            return;
        }
        blockPreLogin(errorCode == null || errorCode.isEmpty() ? "UI_CREATE_FAILED" : errorCode, true);
    }

    /**
     * Starts a round: checks for a usable UI delegate, then requests the legal bundle for the
     * resolved locale as a timed step.
     */
    private void runFromConfigValidation() {
        // Baseline for the startup_watchdog diagnostic.
        roundStartedAt = SystemClock.elapsedRealtime();
        moveTo(BootstrapStage.CONFIG_VALIDATING);
        if (uiMountFailed) {
            blockPreLogin("UI_CREATE_FAILED", true);
            return;
        }
        // Auto-install is tried only when the config enables the built-in UI and no delegate is
        // supplied; the provider is queried again afterwards to see whether it worked.
        if (uiDelegateProvider.get() == null && config.uiEnabled && !uiAutoInstallAttempted) {
            uiAutoInstallAttempted = true;
            if (UiModuleBridge.installBuiltInUi()) {
                SdkLogger.i("built-in ui auto-installed during config validation");
            }
        }
        if (uiDelegateProvider.get() == null) {
            SdkLogger.e("no SDK UI delegate is available; install built-in UI or register a host delegate", null);
            blockPreLogin("UI_CREATE_FAILED", true);
            return;
        }
        moveTo(BootstrapStage.LEGAL_FETCHING);
        legalRequestStartedAt = SystemClock.elapsedRealtime();
        // On timeout the round blocks as retryable LEGAL_LOAD_FAILED.
        int token = beginTimedOperation(stepBudgetMs(LEGAL_MIN_TIMEOUT_MS), new Runnable() {
            @Override public void run() { blockPreLogin("LEGAL_LOAD_FAILED", true); }
        });
        legalRepository.load(localeResolver.resolve(), new LegalRepository.Listener() {
            @Override public void onLoaded(LegalBundle bundle, String errorCode, boolean retryable, int httpStatus) {
                // A result that arrives after the timeout, after a block or after a new round
                // carries a stale token and is dropped.
                if (!consumeTimedOperation(token)) {
                    return;
                }
                emitDiagnostic("legal_bundle", elapsedSince(legalRequestStartedAt), httpStatus, errorCode);
                if (bundle == null) {
                    // Here retryability comes from the repository, unlike the timeout path, which
                    // always passes true.
                    blockPreLogin("LEGAL_LOAD_FAILED", retryable);
                    return;
                }
                onLegalBundle(bundle);
            }
        });
    }

    /**
     * Per-step network budget: the larger of the minimum and the configured HTTP timeout plus a 5
     * s margin. With timeoutMillis 20000 the legal step gets max(20000, 25000) = 25000 ms; with
     * 10000 it keeps the 20000 minimum.
     */
    private long stepBudgetMs(long minimum) {
        return Math.max(minimum, config.timeoutMillis() + HTTP_STEP_MARGIN_MS);
    }

    /**
     * Covers the worst auth step plus one interactive attempt plus margin, never below 60 s. With
     * timeoutMillis 15000: auth is max(30000, 20000) = 30000, the sum is 30000 + 15000 + 5000 =
     * 50000, and the result is 60000. With timeoutMillis 40000 the sum 45000 + 15000 + 5000 =
     * 65000 wins.
     */
    private long startupWatchdogBudgetMs() {
        long worstAuth = stepBudgetMs(AUTH_MIN_TIMEOUT_MS);
        long sum = worstAuth + INTERACTIVE_TIMEOUT_MS + HTTP_STEP_MARGIN_MS;
        return Math.max(STARTUP_WATCHDOG_MS, sum);
    }

    /**
     * Applies the TermsGate decision to the bundle and the stored consent. Both proceed paths
     * announce the bundle without requiring action, then sign in silently if a local session
     * exists, or else wait for interactive login; only IMPLICIT_CONSENT also records consent.
     * WAITING_ACCEPTANCE stops until the user acts, and any other decision blocks without retry.
     */
    private void onLegalBundle(LegalBundle bundle) {
        moveTo(BootstrapStage.TERMS_GATE);
        TermsGate.Decision decision = TermsGate.evaluate(bundle,
                prefs.getString("consent_policy_set", ""),
                config.requireAgreementCheckbox, config.allowLoginWhenNoLegalDocument);
        switch (decision) {
            case PROCEED:
                pendingBundle = bundle;
                emitTermsRequired(bundle);
                if (hasUsableLocalSession()) {
                    startSilentLogin();
                } else {
                    enterInteractiveLogin("no_local_session");
                }
                break;
            case IMPLICIT_CONSENT:
                pendingBundle = bundle;
                emitTermsRequired(bundle);
                prefs.putString("consent_policy_set", bundle.policySetId);
                prefs.putLong("consent_time", System.currentTimeMillis());
                if (hasUsableLocalSession()) {
                    startSilentLogin();
                } else {
                    enterInteractiveLogin("no_local_session");
                }
                break;
            case WAITING_ACCEPTANCE:
                pendingBundle = bundle;
                termsWaitStartedAt = SystemClock.elapsedRealtime();
                // The stage is set before emitTermsRequired so the event reports
                // userActionRequired as true; the proceed paths emit while still in TERMS_GATE and
                // report false.
                moveTo(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
                emitTermsRequired(bundle);
                break;
            default:
                // The bundle is still stored, so hasAcceptedCurrentTerms evaluates against it
                // while blocked.
                pendingBundle = bundle;
                blockPreLogin("LEGAL_CONTENT_INVALID", false);
                break;
        }
    }

    /**
     * canAccept is always true; requiresCheckbox is true when either the config or the bundle asks
     * for one.
     */
    private void emitTermsRequired(LegalBundle bundle) {
        String documents = bundle.toPayloadJson();
        dispatcher.emit("TermsRequired", Json.object()
                .put("documentsJson", documents)
                .put("canAccept", true)
                .put("requiresCheckbox", config.requireAgreementCheckbox || bundle.requireCheckbox)
                .put("userActionRequired", stage.get() == BootstrapStage.WAITING_TERMS_ACCEPTANCE)
                .put("policySetId", bundle.policySetId));
    }

    /**
     * isSignedIn receives the current time in epoch seconds. A missing store or any exception
     * counts as no session, which leads to interactive login rather than a block.
     */
    private boolean hasUsableLocalSession() {
        try {
            return sessionStore != null
                    && sessionStore.isSignedIn(System.currentTimeMillis() / 1000L);
        } catch (Exception ex) {
            SdkLogger.w("local session check failed; interactive login required");
            return false;
        }
    }

    /**
     * Records consent for the pending bundle only while waiting for acceptance, and does nothing
     * when this policy set is already consented. The stage does not move; the next
     * loginInteractive call passes the consent check and starts sign-in.
     */
    public synchronized void acceptLegalDocuments() {
        LegalBundle bundle = pendingBundle;
        if (stage.get() != BootstrapStage.WAITING_TERMS_ACCEPTANCE
                || bundle == null || bundle.isEmpty()) {
            return;
        }
        String existingPolicy = prefs.getString("consent_policy_set", "");
        if (TermsGate.isConsented(bundle.policySetId, existingPolicy)) {
            return;
        }
        prefs.putString("consent_policy_set", bundle.policySetId);
        prefs.putLong("consent_time", System.currentTimeMillis());
        // waitDurationMs is measured from the last entry into the waiting stage.
        dispatcher.emit("TermsAccepted", Json.object()
                .put("policySetId", bundle.policySetId)
                .put("requiresCheckbox", config.requireAgreementCheckbox || bundle.requireCheckbox)
                .put("waitDurationMs", elapsedSince(termsWaitStartedAt)));
    }

    /**
     * Stored consent is dropped so the user must accept again. Without a bundle the whole round
     * restarts from config validation; otherwise the machine waits for acceptance of the same
     * bundle.
     */
    public void onTermsRejectedByServer() {
        prefs.remove("consent_policy_set");
        LegalBundle bundle = pendingBundle;
        if (bundle == null) {
            runFromConfigValidation();
            return;
        }
        termsWaitStartedAt = SystemClock.elapsedRealtime();
        moveTo(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
        emitTermsRequired(bundle);
    }

    private void startSilentLogin() {
        // Silent sign-in is timed at 10 s; on timeout the pending Google request is cancelled and
        // the round blocks.
        final int token = beginTimedOperation(SILENT_TIMEOUT_MS, new Runnable() {
            @Override public void run() {
                googleClient.cancelPending();
                blockPreLogin("GOOGLE_SILENT_TIMEOUT", true);
            }
        });
        moveTo(BootstrapStage.SILENT_SIGNING_IN);
        emitLoginState("silent_signing_in", "");
        googleClient.signInSilently(new GoogleIdClient.Callback() {
            @Override public void onResult(String idToken, String nonce, String errorCode) {
                if (!consumeTimedOperation(token)) {
                    return;
                }
                // A token goes straight to server authentication. NO_CREDENTIAL and CANCELED are
                // passed on as the interactive-login reason, and any other outcome is reported as
                // FAILED; none of these block.
                if (idToken != null && !idToken.isEmpty()) {
                    authenticate(idToken, nonce);
                } else if ("NO_CREDENTIAL".equals(errorCode)) {
                    enterInteractiveLogin(errorCode);
                } else if ("CANCELED".equals(errorCode)) {
                    enterInteractiveLogin(errorCode);
                } else {
                    enterInteractiveLogin("FAILED");
                }
            }
        });
    }

    private void enterInteractiveLogin(String reason) {
        moveTo(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
        emitLoginState("interactive_required", safe(reason));
    }

    /**
     * Allowed while waiting for login or terms, and from READY to sign in again. If a non-empty
     * bundle lacks consent, the user is sent back to the terms stage; otherwise a 15 s interactive
     * Google sign-in starts.
     */
    public synchronized void loginInteractive() {
        if (interactiveAbandoned) {
            SdkLogger.w("interactive login ignored after abandoned attempt");
            return;
        }
        BootstrapStage current = stage.get();
        if (current != BootstrapStage.WAITING_INTERACTIVE_LOGIN
                && current != BootstrapStage.WAITING_TERMS_ACCEPTANCE && current != BootstrapStage.READY) {
            return;
        }
        LegalBundle bundle = pendingBundle;
        if (bundle != null && !bundle.isEmpty()) {
            String existingPolicy = prefs.getString("consent_policy_set", "");
            if (!TermsGate.isConsented(bundle.policySetId, existingPolicy)) {
                moveTo(BootstrapStage.WAITING_TERMS_ACCEPTANCE);
                emitTermsRequired(bundle);
                emitLoginState("terms_required", "");
                return;
            }
        }
        moveTo(BootstrapStage.AUTHENTICATING);
        emitLoginState("interactive_signing_in", "");
        final int token = beginTimedOperation(INTERACTIVE_TIMEOUT_MS, new Runnable() {
            @Override public void run() {
                // Makes later loginInteractive calls no-ops until bootstrap resets the flow.
                interactiveAbandoned = true;
                googleClient.abortInteractiveFlow();
                blockPreLogin("GOOGLE_INTERACTIVE_TIMEOUT", true);
            }
        });
        googleClient.signInInteractively(new GoogleIdClient.Callback() {
            @Override public void onResult(String idToken, String nonce, String errorCode) {
                if (!consumeTimedOperation(token)) {
                    return;
                }
                if (idToken != null && !idToken.isEmpty()) {
                    authenticate(idToken, nonce);
                } else if ("CANCELED".equals(errorCode)) {
                    moveTo(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
                    emitLoginState("canceled", "user_canceled");
                } else {
                    blockPreLogin("GOOGLE_INTERACTIVE_FAILED", true);
                }
            }
        });
    }

    /**
     * Exchanges the Google ID token with the gateway within the auth step budget; a timeout blocks
     * as retryable AUTH_NETWORK. The consent flag sent to the server is computed from the pending
     * bundle and the stored consent at call time.
     */
    private void authenticate(final String idToken, final String nonce) {
        final int token = beginTimedOperation(stepBudgetMs(AUTH_MIN_TIMEOUT_MS), new Runnable() {
            @Override public void run() { blockPreLogin("AUTH_NETWORK", true); }
        });
        localeResolver.resolve();
        authRequestStartedAt = SystemClock.elapsedRealtime();
        LegalBundle bundle = pendingBundle;
        boolean termsAccepted = bundle != null && !bundle.isEmpty()
                && TermsGate.isConsented(bundle.policySetId, prefs.getString("consent_policy_set", ""));
        gateway.loginWithGoogle(idToken, nonce, "", termsAccepted, new BusinessGateway.Callback() {
            @Override public void onResult(final BusinessResult result) {
                // The result is posted to the main thread before the token check, so the check and
                // handleLoginResult run on the same executor as the timeout Runnables.
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        if (!consumeTimedOperation(token)) {
                            return;
                        }
                        handleLoginResult(result);
                    }
                });
            }
        });
    }

    /**
     * Routes the gateway result. A valid session is saved before onAuthenticated starts the
     * post-login steps, a terms rejection returns to the terms stage, and anything else is
     * classified into an AUTH_* code.
     */
    private void handleLoginResult(BusinessResult result) {
        emitDiagnostic("auth_google", elapsedSince(authRequestStartedAt),
                result == null ? 0 : result.httpStatus,
                result == null ? "RESPONSE_INVALID" : result.errorCode);
        if (isValidAuthenticatedResult(result)) {
            SessionInfo info = new SessionInfo(result.getUserId(), safe(result.getDisplayName()),
                    result.getExpiresAt(), result.isNewUser(), result.getSessionToken(),
                    result.getSessionState(), result.getGameCenterUserId());
            sessionStore.saveAuthenticated(info);
            onAuthenticated(safe(result.getDisplayName()), result.isNewUser());
        } else if (isTermsRejection(result)) {
            onTermsRejectedByServer();
        } else {
            handleAuthFailure(classifyAuthFailure(result), false);
        }
    }

    /**
     * Requires ok, a non-empty user id and session token, and a positive expiry. A session state,
     * if present, must equal READY ignoring case; for example, ok with state "pending" counts as
     * failure.
     */
    private static boolean isValidAuthenticatedResult(BusinessResult result) {
        if (result == null || !result.ok || result.getUserId().isEmpty()
                || result.getSessionToken().isEmpty() || result.getExpiresAt() <= 0L) {
            return false;
        }
        String sessionState = result.getSessionState();
        return sessionState.isEmpty() || "READY".equalsIgnoreCase(sessionState);
    }

    /**
     * A terms rejection is recognised from the error code, from the message ignoring case, or from
     * the data object's terms_rejected flag or its code or error fields.
     */
    private static boolean isTermsRejection(BusinessResult result) {
        if (result == null) {
            return false;
        }
        if ("TERMS_NOT_ACCEPTED".equals(result.errorCode)
                || "TERMS_NOT_ACCEPTED".equalsIgnoreCase(result.message)) {
            return true;
        }
        if (result.data != null) {
            if (result.data.optBoolean("terms_rejected", false)) {
                return true;
            }
            String code = result.data.optString("code", "");
            String error = result.data.optString("error", "");
            if ("TERMS_NOT_ACCEPTED".equals(code) || "TERMS_NOT_ACCEPTED".equals(error)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After a completed round an auth failure is not a startup failure, so the machine drops back
     * to waiting for interactive login. During startup it moves to FAILED and clears the stored
     * session for AUTH_TOKEN_EXPIRED. It then emits a retryable block, using AUTH_FAILED for an
     * empty code.
     */
    private void handleAuthFailure(String errorCode, boolean retryable) {
        if (bootstrapCompleted) {
            moveTo(BootstrapStage.WAITING_INTERACTIVE_LOGIN);
            emitLoginState("failed", safe(errorCode));
            return;
        }
        moveTo(BootstrapStage.FAILED);
        emitLoginState("failed", safe(errorCode));
        if ("AUTH_TOKEN_EXPIRED".equals(errorCode)) {
            sessionStore.clear();
        }
        String blocked = errorCode == null || errorCode.isEmpty() ? "AUTH_FAILED" : errorCode;
        emitBlocked(blocked, true, "login could not be completed");
    }

    /**
     * First of three Host steps run in sequence: billing, cloud sync, then order recovery. Each is
     * timed, and a timeout continues with a failure result instead of blocking.
     */
    private void onAuthenticated(String displayName, boolean newUser) {
        authenticatedDisplayName = displayName == null ? "" : displayName;
        authenticatedNewUser = newUser;
        emitLoginState("signed_in", "");
        moveTo(BootstrapStage.BILLING_INITIALIZING);
        int token = beginTimedOperation(BILLING_TIMEOUT_MS, new Runnable() {
            @Override public void run() {
                SdkLogger.w("billing initialization timed out");
                continueAfterBilling(false, "BILLING_UNAVAILABLE");
            }
        });
        host.onBillingInitialize(new BillingInitCallback() {
            @Override public void onResult(boolean available, String errorCode) {
                if (!consumeTimedOperation(token)) {
                    return;
                }
                continueAfterBilling(available, errorCode);
            }
        });
    }

    /**
     * Stores the billing outcome and starts a 20 s cloud sync; a timeout records CLOUD_UNAVAILABLE
     * with loadUncertain false.
     */
    private void continueAfterBilling(boolean available, String errorCode) {
        billingAvailable = available;
        billingErrorCode = safe(errorCode);
        moveTo(BootstrapStage.CLOUD_SYNCING);
        int token = beginTimedOperation(CLOUD_TIMEOUT_MS, new Runnable() {
            @Override public void run() {
                continueAfterCloud(false, "CLOUD_UNAVAILABLE", false);
            }
        });
        host.onCloudInitialSync(new CloudSyncCallback() {
            @Override public void onResult(boolean ok, String errorCode, boolean uncertain) {
                if (!consumeTimedOperation(token)) {
                    return;
                }
                continueAfterCloud(ok, errorCode, uncertain);
            }
        });
    }

    /**
     * Stores the cloud outcome and starts a 10 s order recovery. On timeout, recovery is marked
     * unregistered with ORDER_RECOVERY_TIMEOUT and READY is still reached.
     */
    private void continueAfterCloud(boolean ok, String errorCode, boolean uncertain) {
        cloudSyncOk = ok;
        cloudSyncErrorCode = safe(errorCode);
        cloudLoadUncertain = uncertain;
        moveTo(BootstrapStage.ORDER_RECOVERING);
        int token = beginTimedOperation(RECOVERY_TIMEOUT_MS, new Runnable() {
            @Override public void run() {
                recoveryRegistered = false;
                recoveryErrorCode = "ORDER_RECOVERY_TIMEOUT";
                finishReady();
            }
        });
        host.onStartupRecovery(new RecoveryCallback() {
            @Override public void onResult(boolean registered, String errorCode) {
                if (!consumeTimedOperation(token)) {
                    return;
                }
                recoveryRegistered = registered;
                recoveryErrorCode = safe(errorCode);
                finishReady();
            }
        });
    }

    /**
     * bootstrapCompleted is set before the READY change, so listeners reacting to it already see
     * the round as complete. The user id is read back from the session store written in
     * handleLoginResult.
     */
    private void finishReady() {
        bootstrapCompleted = true;
        moveTo(BootstrapStage.READY);
        String uid = sessionStore.getUserId() == null ? "" : sessionStore.getUserId();
        dispatcher.emit("BootstrapReady", Json.object()
                .put("userId", uid)
                .put("displayName", authenticatedDisplayName)
                .put("isNewUser", authenticatedNewUser));
        host.onReady();
    }

    /**
     * The pending step timeout is cleared and the token advanced, so neither that timeout nor a
     * late result of the step can act after the block. An empty code becomes NETWORK_ERROR.
     */
    private synchronized void blockPreLogin(String errorCode, boolean retryable) {
        clearTimedOperation();
        ++flowToken;
        String code = errorCode == null || errorCode.isEmpty() ? "NETWORK_ERROR" : errorCode;
        SdkLogger.w("bootstrap blocked pre login: " + code);
        // retryable is forwarded unchanged, so the false passed for invalid legal content reaches
        // the BootstrapBlocked event.
        moveTo(BootstrapStage.BLOCKED_PRE_LOGIN);
        emitBlocked(code, retryable, "bootstrap blocked pre login");
    }

    /**
     * Records the payload for reEmitBlockedForCurrentStage and looks up the title and tip keys for
     * the code through StartupErrorCopy.
     */
    private void emitBlocked(String errorCode, boolean retryable, String message) {
        String code = errorCode == null || errorCode.isEmpty() ? "NETWORK_ERROR" : errorCode;
        lastBlockedErrorCode = code;
        lastBlockedRetryable = retryable;
        lastBlockedMessage = message == null ? "" : message;
        StartupErrorCopy.Copy copy = StartupErrorCopy.of(code);
        dispatcher.emit("BootstrapBlocked", Json.object()
                .put("ok", false)
                .put("errorCode", code)
                .put("message", lastBlockedMessage)
                .put("retryable", retryable)
                .put("errorTitleKey", copy.titleKey)
                .put("errorTipKey", copy.tipKey));
    }

    /**
     * Only emits an event; it changes no stage and cancels nothing. A null reason becomes
     * user_exit.
     */
    public void requestExit(String reason) {
        dispatcher.emit("BootstrapExitRequested", Json.object().put("reason", reason == null ? "user_exit" : reason));
    }

    /**
     * startupFailure is true only for a failed state before any round has completed.
     */
    private void emitLoginState(String state, String message) {
        dispatcher.emit("LoginStateChanged", Json.object()
                .put("state", state)
                .put("message", message)
                .put("startupFailure", "failed".equals(state) && !bootstrapCompleted));
    }

    private void emitDiagnostic(String operation, long durationMs, int httpStatus, String errorCode) {
        dispatcher.emit("LoginDiagnostic", Json.object()
                .put("operation", operation)
                .put("durationMs", durationMs)
                .put("httpStatus", httpStatus)
                .put("errorCode", safe(errorCode)));
    }

    /**
     * Returns 0 for an unset baseline and never a negative value; with a baseline of 5000 and a
     * clock of 7350 it returns 2350.
     */
    private static long elapsedSince(long startedAtMs) {
        return startedAtMs > 0 ? Math.max(0, SystemClock.elapsedRealtime() - startedAtMs) : 0;
    }

    /**
     * Starts the single active timed step: any earlier timeout is cancelled and a fresh token is
     * issued. The wrapper acts only if its token is still current, and advances the token before
     * onTimeout so the step's late result fails consumeTimedOperation. For example, token 7 is
     * issued; if the result arrives first it consumes 7 and the counter becomes 8, so the wrapper,
     * if it still runs, sees 8 and does nothing.
     */
    private synchronized int beginTimedOperation(long timeoutMs, final Runnable onTimeout) {
        clearTimedOperation();
        final int token = ++flowToken;
        activeTimeout = new Runnable() {
            @Override public void run() {
                if (isCurrent(token)) {
                    activeTimeout = null;
                    ++flowToken;
                    onTimeout.run();
                }
            }
        };
        MainThreadExecutor.postDelayed(activeTimeout, timeoutMs);
        return token;
    }

    private synchronized boolean isCurrent(int token) {
        return token == flowToken;
    }

    /**
     * Claims the step for the result path. It returns false for a stale token; otherwise it
     * cancels the queued timeout and advances the token so the timeout cannot act afterwards.
     */
    private synchronized boolean consumeTimedOperation(int token) {
        if (!isCurrent(token)) {
            return false;
        }
        clearTimedOperation();
        ++flowToken;
        return true;
    }

    /**
     * Removes the queued timeout without touching the token.
     */
    private synchronized void clearTimedOperation() {
        if (activeTimeout != null) {
            MainThreadExecutor.removeCallbacks(activeTimeout);
        }
        activeTimeout = null;
    }

    /**
     * Prepares a fresh round: cancels timers and pending Google requests, invalidates all
     * outstanding tokens and clears the per-round results. The authenticated name and new-user
     * flag are kept until the next successful login overwrites them.
     */
    private synchronized void resetFlowForRetry() {
        clearTimedOperation();
        watchdog.disarm();
        ++flowToken;
        interactiveAbandoned = false;
        bootstrapCompleted = false;
        billingAvailable = false;
        billingErrorCode = "";
        cloudSyncOk = false;
        cloudSyncErrorCode = "";
        cloudLoadUncertain = false;
        recoveryRegistered = false;
        recoveryErrorCode = "";
        googleClient.cancelPending();
    }

    /**
     * A 401 or UNAUTHORIZED becomes AUTH_TOKEN_EXPIRED, which makes handleAuthFailure clear the
     * session. NETWORK_ERROR at any status becomes AUTH_NETWORK, and a null result or anything
     * else becomes AUTH_SERVER.
     */
    private static String classifyAuthFailure(BusinessResult result) {
        if (result == null) {
            return "AUTH_SERVER";
        }
        if (result.httpStatus == 401 || "UNAUTHORIZED".equals(result.errorCode)) {
            return "AUTH_TOKEN_EXPIRED";
        }
        if (result.httpStatus == 0 && "NETWORK_ERROR".equals(result.errorCode)) {
            return "AUTH_NETWORK";
        }
        if ("NETWORK_ERROR".equals(result.errorCode)) {
            return "AUTH_NETWORK";
        }
        return "AUTH_SERVER";
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * Backs the watchdog's scheduler with the main-thread executor, the same one that runs the
     * step timeouts.
     */
    private static final class MainThreadScheduler implements StartupWatchdog.Scheduler {
        @Override public void schedule(Runnable task, long delayMs) { MainThreadExecutor.postDelayed(task, delayMs); }
        @Override public void cancel(Runnable task) { MainThreadExecutor.removeCallbacks(task); }
    }
}
