/*
 * Contract for cloud-save backends, which report results through callbacks that carry an error
 * code and a retry flag rather than through return values.
 */
package com.privebex.sdk.cloud;

/** 云存档路由接口 */
public interface CloudSaveRoute {
    interface SaveCallback {
        void onResult(boolean ok, String errorCode, boolean retryable);
    }
    interface LoadCallback {
        void onResult(String status, String value, String updatedAt, String errorCode, boolean retryable);
    }
    void save(String key, String value, SaveCallback callback);
    void load(String key, LoadCallback callback);
}
