/*
 * Holds one telemetry event and converts it into the per-event JSON object for a report request,
 * reparsing the stored properties text.
 */
package com.privebex.sdk.telemetry;

import com.privebex.sdk.core.Json;

import org.json.JSONObject;

/** Immutable telemetry event ready to be queued or sent. */
public final class TelemetryEvent {
    public final String name;
    public final String deviceId;
    public final String userId;
    public final String propertiesJson;
    public final String clientTime;
    public final long createdAt;

    public TelemetryEvent(String name, String deviceId, String userId, String propertiesJson,
                          String clientTime, long createdAt) {
        this.name = name;
        this.deviceId = deviceId;
        this.userId = userId;
        // Null properties become "{}" so toRequestJson always has text to parse.
        this.propertiesJson = propertiesJson == null ? "{}" : propertiesJson;
        this.clientTime = clientTime;
        this.createdAt = createdAt;
    }

    public JSONObject toRequestJson() {
        JSONObject properties;
        try {
            properties = new JSONObject(propertiesJson);
        } catch (Exception e) {
            // Unparseable properties fall back to Json.object() instead of throwing out of
            // toRequestJson.
            properties = Json.object();
        }
        // putOpt skips a null value, so a null or empty userId leaves user_id out; createdAt is
        // not part of this JSON.
        return Json.object()
                .put("name", name)
                .put("device_id", deviceId)
                .putOpt("user_id", userId == null || userId.isEmpty() ? null : userId)
                .put("properties", properties)
                .put("client_time", clientTime);
    }
}
