/*
 * Obtains Google ID tokens through the Credential Manager, either silently from previously
 * authorized accounts with auto-select, or interactively with all accounts offered. Each request
 * needs a foreground Activity from the provider and gets a fresh nonce. Its result reaches
 * Callback with an outcome string that is null on success. Interactive requests also record the
 * host's task id and a weak reference, so abortInteractiveFlow can log the host's focus and close
 * leftover credential activities. pendingSignal holds the newest request's CancellationSignal.
 * Only that request's own completion or cancelPending clears it. Every Callback result is posted
 * to the main looper.
 */
package com.privebex.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.privebex.sdk.config.CommonSdkConfig;
import com.privebex.sdk.core.ActivityReferenceProvider;
import com.privebex.sdk.core.SdkLogger;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

public final class GoogleIdClient {
    /**
     * Outcome strings passed as the third Callback argument; a successful response passes null
     * instead, so any non-null outcome means no token was obtained.
     */
    public static final String OUTCOME_CANCELED = "CANCELED";

    public static final String OUTCOME_NO_CREDENTIAL = "NO_CREDENTIAL";

    public static final String OUTCOME_FAILED = "FAILED";

    private final Context applicationContext;

    private final CommonSdkConfig config;

    private final CredentialManager credentialManager;

    /**
     * Executor on which the Credential Manager runs its callbacks; Callback delivery itself goes
     * through deliver, which posts to the main looper instead.
     */
    private final Executor mainExecutor;

    /**
     * Signal of the most recent request, or null when none is pending; written under this object's
     * lock, since request is reached only from the synchronized sign-in methods.
     */
    private CancellationSignal pendingSignal;

    /**
     * Task id of the Activity behind the pending interactive request, -1 when none is bound; it is
     * read only for the abort log.
     */
    private int interactiveTaskId = -1;

    /**
     * Weak so a bound request does not keep the Activity alive; read only to check window focus
     * when aborting.
     */
    private WeakReference<Activity> interactiveActivityRef;

    private final ActivityReferenceProvider activityProvider;

    public GoogleIdClient(
            Context applicationContext,
            CommonSdkConfig config,
            Executor mainExecutor,
            ActivityReferenceProvider activityProvider
    ) {
        this.applicationContext = applicationContext;
        this.config = config;
        this.activityProvider = activityProvider;
        this.credentialManager = CredentialManager.create(applicationContext);
        this.mainExecutor = mainExecutor;
    }

    /** 兼容旧构造：不绑定 Activity 提供器。 */
    @Deprecated
    public GoogleIdClient(
            Context applicationContext,
            CommonSdkConfig config,
            Executor mainExecutor
    ) {
        // With a null provider, request finds no Activity, so every sign-in through this instance
        // reports OUTCOME_FAILED.
        this(applicationContext, config, mainExecutor, null);
    }

    public interface Callback {
        /**
         * On success outcome is null and idToken is the token, or null when the credential is not
         * a Google ID token; on failure idToken is null and outcome is one of the OUTCOME_
         * constants. nonce is the value generated for that request.
         */
        void onResult(String idToken, String nonce, String outcome);
    }

    /**
     * 静默拉取上次选中的 Google 账号：只查授权账号、自动选择。<br/>
     * 成功直接拿到 idToken；无可用凭据时走 Callback(null, nonce, OUTCOME_NO_CREDENTIAL)，调用方再决定是否弹交互。
     */
    public synchronized void signInSilently(Callback callback) {
        // Both flags true: restricted to previously authorized accounts with auto-select enabled,
        // and not recorded as interactive, so abortInteractiveFlow has no task to report.
        request(true, true, callback);
    }

    /**
     * 显式发起 Google 登录 / 换绑：展示 Google 账号选择器，不因本地已有登录态而跳过。
     */
    public synchronized void signInInteractively(Callback callback) {
        // Both flags false, so accounts are not filtered and request binds the current Activity as
        // the interactive host.
        request(false, false, callback);
    }

    public void clearCredentialState() {
        try {
            // Results are ignored on both callback paths; only a synchronous exception from the
            // call itself is caught and logged at verbose level.
            credentialManager.clearCredentialStateAsync(
                    new ClearCredentialStateRequest(),
                    null,
                    mainExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            // 忽略
                        }

                        @Override
                        public void onError(ClearCredentialException e) {
                            // 忽略
                        }
                    }
            );
        } catch (Exception e) {
            SdkLogger.v("clear credential state skipped");
        }
    }

    public synchronized void cancelPending() {
        // Clearing pendingSignal here makes the cancelled request's later completion fail the
        // ownership check in clearPendingBinding, so it cannot reset a newer binding.
        if (pendingSignal != null) {
            pendingSignal.cancel();
            pendingSignal = null;
        }
        interactiveTaskId = -1;
        interactiveActivityRef = null;
    }

    private synchronized boolean interactiveActivityHasWindowFocus() {
        // False when nothing is bound or the Activity has already been collected.
        Activity activity = interactiveActivityRef == null ? null : interactiveActivityRef.get();
        return activity != null && activity.hasWindowFocus();
    }

    public void abortInteractiveFlow() {
        final int taskId;
        final boolean hostFocused;
        // Snapshot task id and focus before cancelPending resets them, so the log describes the
        // flow being abandoned; the monitor is reentrant, so the synchronized helpers called
        // inside do not block.
        synchronized (this) {
            taskId = interactiveTaskId;
            hostFocused = interactiveActivityHasWindowFocus();
            cancelPending();
        }
        SdkLogger.w(
                "interactive flow abandoned, task=" + taskId
                        + ", hostWindowFocused=" + hostFocused
        );
        // The cleanup works only on the main thread; from any other thread it returns false and
        // only this warning is added.
        if (!finishCredentialsShimActivities()) {
            SdkLogger.w(
                    "credentials shim not closed; "
                            + "host window stays covered until play services completes"
            );
        }
    }

    /** 通过反射遍历 ActivityThread 中的 Activity，关闭凭据流程遗留的中转 Activity。 */
    private static boolean finishCredentialsShimActivities() {
        // The ActivityThread lookup and Activity.finish run only on the main looper; other threads
        // get false without touching anything.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            SdkLogger.w("credentials shim lookup skipped: not on main thread");
            return false;
        }
        try {
            // Reads the process's own activity table through hidden framework classes by
            // reflection; any missing class, method or field ends in the catch below and yields
            // false.
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            if (thread == null) {
                SdkLogger.w("credentials shim lookup skipped: no activity thread");
                return false;
            }
            Object map = readField(thread, "mActivities");
            if (!(map instanceof Map<?, ?>)) {
                SdkLogger.w("credentials shim lookup skipped: mActivities unavailable");
                return false;
            }
            boolean finished = false;
            // Every record is checked, so several shim activities can be finished in one pass; a
            // record whose activity field holds no Activity is skipped, but a record lacking that
            // field ends the whole scan in the catch.
            for (Object record : ((Map<?, ?>) map).values()) {
                if (record == null) {
                    continue;
                }
                Object candidate = readField(record, "activity");
                if (!(candidate instanceof Activity)) {
                    continue;
                }
                Activity activity = (Activity) candidate;
                String className = activity.getClass().getName();
                // Activities already finishing are left alone and do not count toward the result.
                if (isCredentialsShim(className) && !activity.isFinishing()) {
                    SdkLogger.w("closing credentials shim: " + className);
                    activity.finish();
                    finished = true;
                }
            }
            if (!finished) {
                SdkLogger.w("no live credentials shim activity found");
            }
            return finished;
        } catch (Throwable throwable) {
            SdkLogger.w(
                    "credentials shim lookup failed: "
                            + throwable.getClass().getSimpleName()
            );
            return false;
        }
    }

    private static Object readField(Object target, String name) throws Exception {
        // Walks from the runtime class up through its superclasses, so a field declared on a
        // parent is found on a later iteration; setAccessible lets private fields be read.
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Field field = cursor.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(name + " on " + target.getClass().getName());
    }

    private static boolean isCredentialsShim(String className) {
        // Prefix match on the class name, so any activity in these two packages counts, nested
        // classes included.
        return className.startsWith("androidx.credentials.playservices.")
                || className.startsWith(
                "com.google.android.gms.auth.api.credentials.assistedsignin.ui."
        );
    }

    private void request(
            final boolean filterByAuthorizedAccounts,
            final boolean autoSelect,
            final Callback callback
    ) {
        // The same nonce is set on the Google ID option and returned in every Callback for this
        // request, including the early failure below.
        final String nonce = UUID.randomUUID().toString();
        Activity activity = activityProvider == null ? null : activityProvider.activity();
        // Without a foreground Activity no request is started, but the failure is still posted
        // asynchronously like any other result.
        if (activity == null) {
            SdkLogger.w("google credential failed: no foreground activity");
            deliver(callback, null, nonce, OUTCOME_FAILED);
            return;
        }
        // Silent requests record no host for abortInteractiveFlow.
        if (!filterByAuthorizedAccounts) {
            synchronized (this) {
                interactiveTaskId = activity.getTaskId();
                interactiveActivityRef = new WeakReference<Activity>(activity);
            }
        }

        // googleWebClientId is sent as the server client id; the filter and auto-select flags come
        // straight from the caller.
        GetGoogleIdOption option = new GetGoogleIdOption.Builder()
                .setServerClientId(config.googleWebClientId)
                .setNonce(nonce)
                .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
                .setAutoSelectEnabled(autoSelect)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();

        CancellationSignal signal = new CancellationSignal();
        // Replaces any earlier signal without cancelling it; the earlier request keeps running but
        // can no longer clear the binding, because it no longer owns pendingSignal.
        pendingSignal = signal;

        credentialManager.getCredentialAsync(
                activity,
                request,
                signal,
                mainExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        clearPendingBinding(signal);
                        // extractToken returns null for credentials that are not Google ID tokens,
                        // and that case still arrives as a success with outcome null.
                        String idToken = extractToken(result);
                        deliver(callback, idToken, nonce, null);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        clearPendingBinding(signal);
                        // Cancellation and no-credential errors map to their own outcomes without
                        // logging; every other GetCredentialException is logged and reported as
                        // OUTCOME_FAILED.
                        if (e instanceof GetCredentialCancellationException) {
                            deliver(callback, null, nonce, OUTCOME_CANCELED);
                        } else if (e instanceof NoCredentialException) {
                            deliver(callback, null, nonce, OUTCOME_NO_CREDENTIAL);
                        } else {
                            SdkLogger.w("google credential failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                            deliver(callback, null, nonce, OUTCOME_FAILED);
                        }
                    }
                }
        );
    }

    /**
     * Only the request that still owns the pending signal clears it, so a newer request stays
     * cancellable.
     */
    private synchronized void clearPendingBinding(CancellationSignal signal) {
        // A stale request, one replaced by a later call or already reset by cancelPending, returns
        // here and leaves the current state alone.
        if (pendingSignal != signal) {
            return;
        }
        pendingSignal = null;
        interactiveTaskId = -1;
        interactiveActivityRef = null;
    }

    private static String extractToken(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        // Only a CustomCredential whose type equals the Google ID token credential type is parsed;
        // any other credential gives null.
        if (credential instanceof CustomCredential
                && "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
                .equals(credential.getType())) {
            return GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
        }
        return null;
    }

    private static void deliver(final Callback callback, final String idToken, final String nonce, final String outcome) {
        // Always posts, even when already on the main thread, so the callback runs on a later
        // main-looper turn and never inside the caller's own stack.
        mainExecutorSafe().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(idToken, nonce, outcome);
                    }
                }
        );
    }

    private static Executor mainExecutorSafe() {
        // A new Executor and Handler are built on every call; each only posts to the main looper.
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                new Handler(Looper.getMainLooper()).post(command);
            }
        };
    }
}
