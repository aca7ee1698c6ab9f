/*
 * Builds the JSON text of an SdkLog event, sending a null message as an empty string.
 */
package com.privebex.sdk.core;

final class SdkLogPayload {
    private SdkLogPayload() {}

    static String build(String level, String tag, String message) {
        return Json.object().put("level", level).put("tag", tag)
                .put("message", message == null ? "" : message).toString();
    }
}
