package com.privebex.sdk;

/**
 * direct mode 事件回调的稳定入口。
 *
 * <p>所有 payload 都按 JSON 字符串传递。</p>
 */
public interface PriveBexSdkListener {
    /**
     * Each payload is a JSON string; OnInitResult carries ok, errorCode and, on failure, message.
     */
    void onEvent(String eventName, String payloadJson);
}
