/*
 * Implements cloud save and load by running the GameCenterClient call inside MainThreadExecutor.io
 * and then passing a Runnable to MainThreadExecutor.post that turns the ApiResponse into the
 * callback's arguments. Each request gets its own pair of Runnables, and no state is shared
 * between calls. The JwtProvider is consulted only when a load fails, to decide whether that
 * failure is reported as retryable.
 */
package com.privebex.sdk.cloud;

import com.privebex.sdk.config.DirectSdkConfig;
import com.privebex.sdk.core.MainThreadExecutor;
import com.privebex.sdk.net.ApiResponse;
import com.privebex.sdk.net.GameCenterClient;

/**
 * Direct mode cloud-save route: calls the game center directly via GameCenterClient
 * and reports the results on the main thread.
 */
public final class DirectCloudSaveRoute implements CloudSaveRoute {

    public interface JwtProvider {
        boolean hasJwt();
    }

    private final DirectSdkConfig config;
    private final GameCenterClient client;
    private final JwtProvider jwtProvider;

    public DirectCloudSaveRoute(DirectSdkConfig config, GameCenterClient client, JwtProvider jwtProvider) {
        this.config = config;
        this.client = client;
        this.jwtProvider = jwtProvider;
    }

    @Override
    public void load(final String key, final LoadCallback callback) {
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                final ApiResponse response = client.loadGameData(key);
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        // OK carries value and updated_at, with missing fields turned into "".
                        // LOAD_UNCERTAIN is never retryable. UNAVAILABLE is retryable unless the
                        // response itself says it is not and a JWT is present, so without a JWT
                        // every other failure is reported as retryable.
                        if (response.ok) {
                            callback.onResult("OK", response.data.optString("value", ""),
                                    response.data.optString("updated_at", ""), "", false);
                        } else if ("CLOUD_LOAD_UNCERTAIN".equals(response.errorCode)) {
                            callback.onResult("LOAD_UNCERTAIN", null, "", response.errorCode, false);
                        } else if (!response.retryable() && jwtProvider.hasJwt()) {
                            callback.onResult("UNAVAILABLE", null, "", response.errorCode, false);
                        } else {
                            callback.onResult("UNAVAILABLE", null, "", response.errorCode, true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void save(final String key, final String value, final SaveCallback callback) {
        MainThreadExecutor.io(new Runnable() {
            @Override public void run() {
                final ApiResponse response = client.saveGameData(key, value);
                MainThreadExecutor.post(new Runnable() {
                    @Override public void run() {
                        // errorCode is blanked on success, while retryable is passed through from
                        // the response in both cases.
                        callback.onResult(response.ok, response.ok ? "" : response.errorCode, response.retryable());
                    }
                });
            }
        });
    }
}
