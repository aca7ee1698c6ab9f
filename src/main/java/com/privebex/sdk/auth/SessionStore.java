/*
 * Contract for saving one authenticated session, checking sign-in against a caller-supplied
 * epoch-seconds time, and clearing it.
 */
package com.privebex.sdk.auth;

/** 会话持久化抽象。 */
public interface SessionStore {
    boolean isSignedIn(long nowEpochSeconds);

    void saveAuthenticated(SessionInfo session);

    void clear();

    String getUserId();

    /** 面向遥测的用户 id。 */
    String getTelemetryUserId();

    String getDisplayName();
}
