package com.privebex.sdk.net;

import com.privebex.sdk.config.DirectConfigParser;
import com.privebex.sdk.config.DirectSdkConfig;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Test helper: settings for the backend stand-in (standin.StandInServer) and a config aimed at it. */
public final class StandInBackend {
    public static final String APP_ID = "test-app";
    public static final String APP_SECRET = "test-secret";
    public static final String EVENT_KEY = "test-event-key";

    private StandInBackend() {}

    public static DirectSdkConfig config(int port, String appId, String appSecret) {
        // appId and appSecret are pasted into the JSON unescaped, so they must not contain quotes
        // or backslashes.
        return DirectConfigParser.parse("{\"googleWebClientId\":\"test-client.apps.googleusercontent.com\","
                + "\"directGameCenter\":{\"baseUrl\":\"https://localhost:" + port + "\",\"appId\":\"" + appId
                + "\",\"appSecret\":\"" + appSecret + "\"}}");
    }

    /** Unsigned JWT {@code header.payload.} as the sign-in stand-in hands out. */
    public static String jwt(String payloadJson) {
        // JWT segments use URL-safe Base64 without padding. The third segment is empty, so nothing
        // is signed.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
