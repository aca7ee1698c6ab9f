package com.privebex.sdk.auth;

/** 会话刷新能力。 */
public interface SessionRefresher {

    /** 按需刷新会话。 */
    void refreshIfNeeded();
}
