package com.privebex.sdk.common;

/**
 * Business-supplied connectivity probe targets. Empty values mean no target.
 */
public final class ConnectivityProbeTargets {
    /** Application id (empty when not set). */
    public final String appId;
    /** Server base URL (empty when not set). */
    public final String serverBaseUrl;

    public ConnectivityProbeTargets(String appId, String serverBaseUrl) {
        this.appId = appId == null ? "" : appId;
        this.serverBaseUrl = serverBaseUrl == null ? "" : serverBaseUrl;
    }

    /** No targets. */
    public static ConnectivityProbeTargets none() {
        return new ConnectivityProbeTargets("", "");
    }
}
