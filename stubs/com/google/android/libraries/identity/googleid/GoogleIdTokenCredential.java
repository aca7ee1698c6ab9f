// Stand-in for Google ID's GoogleIdTokenCredential (the googleid library is not on Maven Central).
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";

    /** Key under which the credential data carries the ID token. */
    public static final String DATA_ID_TOKEN = "id_token";

    private final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String idToken = data == null ? null : data.getString(DATA_ID_TOKEN);
        if (idToken == null) {
            // The googleid library throws GoogleIdTokenParsingException here instead.
            throw new IllegalArgumentException("data holds no Google ID token");
        }
        return new GoogleIdTokenCredential(idToken);
    }

    public String getIdToken() {
        return idToken;
    }
}
