// Stand-in for Credential Manager's CustomCredential (androidx.credentials is not on Maven Central).
package androidx.credentials;

import android.os.Bundle;

public final class CustomCredential extends Credential {
    public CustomCredential(String type, Bundle data) {
        super(type, data);
    }
}
