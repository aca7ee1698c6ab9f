/*
 * Assembles one SDK runtime. create parses the product catalog, then build constructs telemetry,
 * Google sign-in, billing, the purchase flow, order recovery, redeem, cloud save, connectivity
 * monitoring and finally the bootstrap state machine. The UI coordinator and telemetry mapper are
 * registered as dispatcher listeners. Objects the host sets later (UI delegate, snapshot provider,
 * merge callback, locale provider) sit in volatile fields, and managers reach them through
 * provider callbacks read at each use, so they can be set or replaced after construction.
 * BootstrapHost feeds the post-login steps to the state machine, lifecycle methods forward host
 * activity events, and shutdown detaches timers, probes and listeners.
 */
package com.privebex.sdk.core;

import android.app.Activity;
import android.content.Context;

import com.privebex.sdk.MergeCallback;
import com.privebex.sdk.PriveBexSdkListener;
import com.privebex.sdk.PriveBexSdkUiDelegate;
import com.privebex.sdk.SnapshotProvider;
import com.privebex.sdk.auth.GoogleIdClient;
import com.privebex.sdk.auth.SessionRefresher;
import com.privebex.sdk.auth.SessionStore;
import com.privebex.sdk.billing.BillingManager;
import com.privebex.sdk.billing.OrderContextStore;
import com.privebex.sdk.billing.PurchaseFlowController;
import com.privebex.sdk.bootstrap.BootstrapStage;
import com.privebex.sdk.bootstrap.BootstrapStateMachine;
import com.privebex.sdk.cloud.CloudSaveManager;
import com.privebex.sdk.cloud.CloudSaveRoute;
import com.privebex.sdk.cloud.MergeRuleException;
import com.privebex.sdk.cloud.MergeRulesParser;
import com.privebex.sdk.common.BusinessGateway;
import com.privebex.sdk.common.ConnectivityProbeTargets;
import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.config.ProductCatalog;
import com.privebex.sdk.direct.DirectBusinessGateway;
import com.privebex.sdk.legal.LegalRepository;
import com.privebex.sdk.net.HttpTransport;
import com.privebex.sdk.recovery.OrderRecoveryEngine;
import com.privebex.sdk.redeem.RedeemManager;
import com.privebex.sdk.telemetry.TelemetryManager;
import com.privebex.sdk.telemetry.TelemetryQueueStore;
import com.privebex.sdk.ui.UiCoordinator;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One SDK runtime: builds every manager for a parsed config and joins them to the dispatcher, the
 * UI delegate and the host lifecycle. {@link com.privebex.sdk.PriveBexSdk} owns at most one.
 */
public final class PriveBexSdkCore {
    private final Context appContext;
    private final CommonSdkConfig config;
    private final BusinessGateway gateway;
    private final SessionStore sessionStore;
    private final EventDispatcher dispatcher;
    /**
     * One tracker is shared by Google sign-in, the purchase flow and the lifecycle methods below,
     * which record which activity is resumed or paused.
     */
    private final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * Records which dispatcher listeners came from the host. addListener can then refuse
     * duplicates, and shutdown can remove exactly these from both the dispatcher and the logger
     * mirrors.
     */
    private final CopyOnWriteArrayList<PriveBexSdkListener> hostListeners = new CopyOnWriteArrayList<>();
    private GoogleIdClient googleClient;
    private BillingManager billing;
    private PurchaseFlowController purchaseFlow;
    private OrderRecoveryEngine recovery;
    private RedeemManager redeemManager;
    private TelemetryManager telemetry;
    private TelemetryEventMapper telemetryMapper;
    private CloudSaveManager cloud;
    private AppConnectivityMonitor connectivityMonitor;
    private NetworkMonitor.Registration networkRegistration;
    private BootstrapStateMachine bootstrap;
    /**
     * These fields are volatile because the host may set them on one thread while provider
     * callbacks read them on another.
     */
    private volatile PriveBexSdkUiDelegate uiDelegate;
    private volatile SnapshotProvider snapshotProvider;
    private volatile MergeCallback mergeCallback;
    private volatile BootstrapStateMachine.LocaleResolver localeProvider;

    private PriveBexSdkCore(Context appContext, CommonSdkConfig config, BusinessGateway gateway,
                            SessionStore sessionStore, PriveBexSdkUiDelegate uiDelegate) {
        this.appContext = appContext;
        this.config = config;
        this.gateway = gateway;
        this.sessionStore = sessionStore;
        this.uiDelegate = uiDelegate;
        this.dispatcher = new EventDispatcher();
    }

    /**
     * A bad product catalog throws its SdkInitException; bad merge rules only leave cloud saves
     * failing with MERGE_RULE_INVALID. The session refresher is accepted for other integration
     * modes; direct mode has none.
     */
    public static PriveBexSdkCore create(Context context, CommonSdkConfig config, BusinessGateway gateway,
                                         CloudSaveRoute cloudRoute, SessionStore sessionStore,
                                         PriveBexSdkUiDelegate uiDelegate, SessionRefresher sessionRefresher,
                                         String integrationMode) {
        // Logging is installed before anything else in create, and the configured level then
        // replaces the INFO default.
        SdkLogger.install(new AndroidLogSink(), SdkLogger.LEVEL_INFO);
        SdkLogger.setLevel(config.logLevel);
        Context appContext = context.getApplicationContext();
        // The catalog is parsed before the core exists, so a catalog failure throws before any
        // manager, listener or network registration is created.
        ProductCatalog catalog = ProductCatalog.parse(AssetReader.read(appContext, config.productCatalogAsset));
        PriveBexSdkCore core = new PriveBexSdkCore(appContext, config, gateway, sessionStore, uiDelegate);
        core.build(catalog, cloudRoute, integrationMode);
        return core;
    }

    private void build(ProductCatalog catalog, CloudSaveRoute cloudRoute, String integrationMode) {
        SdkPreferences prefs = new SdkPreferences(appContext);
        // Registered first, so it receives each event before the telemetry mapper and host
        // listeners; the dispatcher iterates in insertion order. Reading uiDelegate at each call
        // lets setUiDelegate, or the null left by shutdown, take effect at once.
        dispatcher.addListener(new UiCoordinator(new UiCoordinator.DelegateProvider() {
            @Override public PriveBexSdkUiDelegate get() { return uiDelegate; }
        }));

        telemetry = new TelemetryManager(config, dispatcher, new HttpTransport((int) config.timeoutMillis()),
                new TelemetryQueueStore(appContext), prefs, sessionStore);
        telemetry.setApplicationContextProvider(new TelemetryManager.ApplicationContextProvider() {
            @Override public Context get() { return appContext; }
        });
        telemetryMapper = new TelemetryEventMapper(telemetry);
        telemetryMapper.setInitContext(integrationMode, config.uiEnabled);
        dispatcher.addListener(telemetryMapper);

        googleClient = new GoogleIdClient(appContext, config, MainThreadExecutor::post, activityTracker);
        billing = new BillingManager(appContext);
        // A single order store is handed to both the purchase flow and recovery, so rows written
        // by one are found by the other.
        OrderContextStore orderStore = new OrderContextStore(appContext);
        // The CryptoBox seals purchase tokens before the purchase flow stores them, encrypting
        // only when secureStoreEnabled is set.
        purchaseFlow = new PurchaseFlowController(config, dispatcher, activityTracker, billing, orderStore,
                new CryptoBox(appContext, config.secureStoreEnabled), gateway, telemetry, catalog);
        recovery = new OrderRecoveryEngine(config, billing, orderStore, purchaseFlow, telemetry);
        redeemManager = new RedeemManager(config, dispatcher, gateway, prefs, telemetry);

        cloud = new CloudSaveManager(appContext, config, dispatcher, cloudRoute, prefs, telemetry,
                new CloudSaveManager.SnapshotProviderProvider() {
                    @Override public SnapshotProvider get() { return snapshotProvider; }
                },
                new CloudSaveManager.MergeCallbackProvider() {
                    @Override public MergeCallback get() { return mergeCallback; }
                });
        // Rules are parsed once per core. On failure the provider keeps returning null for this
        // core's lifetime, and cloud saves fail as described above.
        final MergeRulesParser.ParsedRules rules = parseMergeRules();
        cloud.setRulesProvider(new CloudSaveManager.RulesProvider() {
            @Override public MergeRulesParser.ParsedRules getRules() { return rules; }
        });

        ConnectivityProbeTargets targets = gateway.connectivityProbeTargets();
        connectivityMonitor = new AppConnectivityMonitor(targets.serverBaseUrl, targets.appId);
        connectivityMonitor.setSink(new AppConnectivityMonitor.Sink() {
            @Override public void onSnapshot(AppConnectivityMonitor.Snapshot snapshot) {
                UiModuleBridge.publishConnectivitySnapshot(snapshot.toJsonString());
            }
        });
        // When the network comes back, pending cloud work, queued telemetry and order recovery are
        // all restarted. The registration is kept so shutdown can unregister it.
        networkRegistration = NetworkMonitor.register(appContext, new NetworkMonitor.Listener() {
            @Override public void onNetworkRestored() {
                cloud.onNetworkRestored();
                telemetry.flushTelemetry();
                recovery.scheduleBackgroundRecovery();
            }
        });

        // Built last: its BootstrapHost calls into billing, cloud, recovery, purchaseFlow and
        // telemetryMapper, and all of them are assigned above.
        bootstrap = new BootstrapStateMachine(config, dispatcher, prefs, sessionStore,
                new LegalRepository(gateway), googleClient,
                new BootstrapStateMachine.UiDelegateProvider() {
                    @Override public PriveBexSdkUiDelegate get() { return uiDelegate; }
                },
                new BootstrapStateMachine.LocaleResolver() {
                    @Override public String resolve() { return currentLocale(); }
                },
                gateway, new BootstrapHost());
    }

    /**
     * Only MergeRuleException is caught; a null result stands for "no usable rules".
     */
    private MergeRulesParser.ParsedRules parseMergeRules() {
        try {
            return MergeRulesParser.parse(AssetReader.read(appContext, config.mergeRulesAsset));
        } catch (MergeRuleException e) {
            SdkLogger.w("merge rules unavailable: " + e.getMessage());
            return null;
        }
    }

    /** The host's locale provider wins, then a configured locale, then the device locale. */
    private String currentLocale() {
        // Example: the provider returns "" and config.locale is "auto", so the device tag (say
        // en-US) is used; with config.locale "fr" and no provider, the result is "fr".
        BootstrapStateMachine.LocaleResolver provider = localeProvider;
        String locale = provider == null ? null : provider.resolve();
        if (locale == null || locale.isEmpty()) {
            locale = config.locale == null || config.locale.isEmpty() || "auto".equals(config.locale)
                    ? Locale.getDefault().toLanguageTag() : config.locale;
        }
        return locale;
    }

    /** The post-login steps of the bootstrap round. */
    private final class BootstrapHost implements BootstrapStateMachine.Host {
        @Override public void onStageChanged(BootstrapStage stage) {
            SdkLogger.v("bootstrap stage " + stage);
        }

        /**
         * The listener is added before initialize is called, so it is already in place for
         * whatever ready report that call produces.
         */
        @Override public void onBillingInitialize(final BootstrapStateMachine.BillingInitCallback callback) {
            billing.addListener(new BillingReadyOnce(callback));
            billing.initialize();
        }

        /**
         * Adapts the cloud manager's callback to the state machine's, passing ok, errorCode and
         * uncertain through unchanged.
         */
        @Override public void onCloudInitialSync(final BootstrapStateMachine.CloudSyncCallback callback) {
            cloud.initialSync(new CloudSaveManager.Callback() {
                @Override public void onResult(boolean ok, String errorCode, boolean uncertain) {
                    callback.onResult(ok, errorCode, uncertain);
                }
            });
        }

        /**
         * Adapts recovery's callback to the state machine's in the same way.
         */
        @Override public void onStartupRecovery(final BootstrapStateMachine.RecoveryCallback callback) {
            recovery.runStartupRecovery(new OrderRecoveryEngine.Callback() {
                @Override public void onResult(boolean success, String errorCode) {
                    callback.onResult(success, errorCode);
                }
            });
        }

        @Override public void onReady() {
            // Records for telemetry whether payments are usable and what the cloud state is when
            // bootstrap reaches READY.
            telemetryMapper.setReadyContext(purchaseFlow.canUsePayments(), cloud.getState());
        }
    }

    /** Answers one billing initialization, then prefetches prices so they are cached. */
    private final class BillingReadyOnce implements BillingManager.Listener {
        private final BootstrapStateMachine.BillingInitCallback callback;

        BillingReadyOnce(BootstrapStateMachine.BillingInitCallback callback) {
            this.callback = callback;
        }

        /**
         * It removes itself first, so a later ready report from billing does not call the
         * bootstrap callback a second time. Prices are prefetched only when billing is available,
         * and before the callback runs.
         */
        @Override public void onBillingReady(boolean available, String errorCode) {
            billing.removeListener(this);
            if (available) {
                purchaseFlow.prefetchCatalogPrices();
            }
            callback.onResult(available, errorCode);
        }

        /**
         * Purchase and operation reports are ignored; this listener only waits for readiness.
         */
        @Override public void onPurchasesObserved(java.util.List<com.android.billingclient.api.Purchase> purchases) {
        }

        @Override public void onPurchaseOperationResult(String purchaseToken, boolean consume, int responseCode, boolean success) {
        }
    }

    public EventDispatcher dispatcher() { return dispatcher; }
    public ActivityTracker activityTracker() { return activityTracker; }
    public BootstrapStateMachine bootstrap() { return bootstrap; }
    public CloudSaveManager cloud() { return cloud; }
    public PurchaseFlowController purchaseFlow() { return purchaseFlow; }
    public RedeemManager redeemManager() { return redeemManager; }
    public TelemetryManager telemetry() { return telemetry; }
    public SessionStore sessionStore() { return sessionStore; }
    public CommonSdkConfig config() { return config; }

    /** Host listeners get every SDK event and the logger's SdkLog mirrors. */
    public void addListener(PriveBexSdkListener listener) {
        // addIfAbsent returns false for a listener already added, so a repeat call registers
        // nothing twice with the dispatcher or the logger.
        if (listener == null || !hostListeners.addIfAbsent(listener)) {
            return;
        }
        dispatcher.addListener(listener);
        SdkLogger.addMirror(listener);
    }

    /**
     * Removing a listener that was never added leaves all three lists unchanged.
     */
    public void removeListener(PriveBexSdkListener listener) {
        hostListeners.remove(listener);
        dispatcher.removeListener(listener);
        SdkLogger.removeMirror(listener);
    }

    public void setUiDelegate(PriveBexSdkUiDelegate delegate) {
        uiDelegate = delegate;
    }

    public void setSnapshotProvider(SnapshotProvider provider) {
        snapshotProvider = provider;
    }

    public void setMergeCallback(MergeCallback callback) {
        mergeCallback = callback;
    }

    public void setLocaleProvider(BootstrapStateMachine.LocaleResolver provider) {
        localeProvider = provider;
    }

    /**
     * Each resume also schedules background order recovery, not just activity tracking.
     */
    public void onHostResume(Activity activity) {
        activityTracker.onResume(activity);
        recovery.scheduleBackgroundRecovery();
    }

    public void onHostPause(Activity activity) {
        activityTracker.onPause(activity);
    }

    public void onHostStop(Activity activity) {
        cloud.onHostStop();
    }

    public void onHostDestroy(Activity activity) {
        activityTracker.detach(activity);
    }

    public boolean hasAcceptedCurrentTerms() {
        return bootstrap.hasAcceptedCurrentTerms();
    }

    public void clearGoogleCredentialState() {
        googleClient.clearCredentialState();
    }

    /** Drops the stored session and the client's session JWT. */
    public void clearLocalAccountState() {
        sessionStore.clear();
        // Only the direct gateway holds a client session JWT; for any other gateway only the
        // session store is cleared.
        if (gateway instanceof DirectBusinessGateway) {
            ((DirectBusinessGateway) gateway).client().clearSession();
        }
    }

    public void startConnectivityProbe() {
        connectivityMonitor.start();
    }

    public String connectivitySnapshotJson() {
        return connectivityMonitor.snapshot().toJsonString();
    }

    /**
     * The delegate is read once into a local, so it cannot become null between the check and the
     * call; with no delegate the tip is dropped.
     */
    public void showTip(String message) {
        PriveBexSdkUiDelegate delegate = uiDelegate;
        if (delegate != null) {
            delegate.showTip(message);
        }
    }

    /** Stops timers, probes and callbacks so a later init starts from a clean runtime. */
    public void shutdown() {
        // Bootstrap is stopped first, so no stage callback reaches managers that are being
        // detached next.
        bootstrap.shutdown();
        telemetry.stopPeriodicTimer();
        googleClient.cancelPending();
        connectivityMonitor.stop();
        if (networkRegistration != null) {
            networkRegistration.unregister();
        }
        // Detaches the purchase flow from billing purchase reports.
        billing.removeListener(purchaseFlow);
        // The list is copy-on-write, so removeListener can delete from hostListeners while this
        // loop iterates a snapshot.
        for (PriveBexSdkListener listener : hostListeners) {
            removeListener(listener);
        }
        // Clearing the delegate makes every provider callback return null, so stray UI calls after
        // shutdown reach no host UI.
        uiDelegate = null;
    }
}
