/*
 * Reports when a network with internet capability becomes available, delivering the notice on the
 * main thread. register() sets up a ConnectivityManager callback and returns a Registration handle
 * that the caller keeps and later uses to unregister. Any failure during setup is logged at
 * verbose level and yields null, so callers must be ready for no handle.
 */
package com.privebex.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/** Owns the ConnectivityManager callback registration and its removal. */
public final class NetworkMonitor {
    public interface Listener { void onNetworkRestored(); }
    /**
     * Holds the exact manager and callback pair, since unregistering needs the same callback
     * instance that was registered.
     */
    public static final class Registration {
        private final ConnectivityManager manager;
        private final ConnectivityManager.NetworkCallback callback;
        private Registration(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
            this.manager = manager; this.callback = callback;
        }
        public void unregister() {
            // Errors such as unregistering twice are swallowed, so unregister can be called more
            // than once.
            try { manager.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        }
    }
    private NetworkMonitor() {}

    @SuppressWarnings("deprecation")
    public static Registration register(Context context, Listener listener) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return null;
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                // onAvailable arrives on a connectivity callback thread, so the listener call is
                // moved to the main thread.
                @Override public void onAvailable(Network network) {
                    MainThreadExecutor.post(new Runnable() { @Override public void run() {
                        listener.onNetworkRestored();
                    }});
                }
            };
            manager.registerNetworkCallback(request, callback);
            return new Registration(manager, callback);
        } catch (Exception e) {
            SdkLogger.v("network monitor unavailable");
            return null;
        }
    }
}
