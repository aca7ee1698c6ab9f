/*
 * Immutable session record of the kind SessionStore.saveAuthenticated accepts; its constructor
 * turns each null string field into an empty string.
 */
package com.privebex.sdk.auth;

public final class SessionInfo {
    public final String userId;
    public final String displayName;
    public final long expiresAt;
    public final boolean isNewUser;
    public final String sessionToken;
    public final String sessionState;
    /** 后端关联的 Game Center 身份，缺省为空串。 */
    public final String gameCenterUserId;

    public SessionInfo(String userId, String displayName, long expiresAt, boolean isNewUser,
                       String sessionToken, String sessionState, String gameCenterUserId) {
        // A null userId, displayName, sessionToken or sessionState reads back as ""; expiresAt and
        // isNewUser are stored as given.
        this.userId = userId == null ? "" : userId;
        this.displayName = displayName == null ? "" : displayName;
        this.expiresAt = expiresAt;
        this.isNewUser = isNewUser;
        this.sessionToken = sessionToken == null ? "" : sessionToken;
        this.sessionState = sessionState == null ? "" : sessionState;
        this.gameCenterUserId = gameCenterUserId == null ? "" : gameCenterUserId;
    }
}
