// Stand-in for Credential Manager's CredentialManagerCallback (androidx.credentials is not on Maven Central).
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
    void onResult(R result);

    void onError(E e);
}
