// Stand-in for Credential Manager's GetCredentialResponse (androidx.credentials is not on Maven Central).
package androidx.credentials;

public final class GetCredentialResponse {
    private final Credential credential;

    public GetCredentialResponse(Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }
}
