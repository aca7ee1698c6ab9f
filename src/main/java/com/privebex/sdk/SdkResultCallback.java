/*
 * Callback receiving a single result as a JSON string.
 */
package com.privebex.sdk;

public interface SdkResultCallback {
    void onResult(String resultJson);
}
