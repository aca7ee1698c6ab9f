/*
 * Host hooks for the startup panel, each fed a JSON string; PriveBexSdk sends showBootstrapError
 * an object with a non-empty errorCode.
 */
package com.privebex.sdk;

/**
 * 启动面板相关 hook 的宿主定制面，状态以 JSON 负载传递。
 */
public interface PriveBexSdkUiDelegate {
    void showBootstrapProgress(String progressJson);

    void showBootstrapError(String errorJson);

    void dismissBootstrapUi();

    void showTerms(String termsJson);

    void showLogin(String loginJson);

    void showTip(String tipJson);

    /**
     * 宿主可以临时屏蔽输入。
     */
    void setInteractionBlocked(boolean blocked, String reason);
}
