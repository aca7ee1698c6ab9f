// Stand-in for Credential Manager's GetCredentialCancellationException (androidx.credentials is not on Maven Central).
package androidx.credentials.exceptions;

public final class GetCredentialCancellationException extends GetCredentialException {
    public GetCredentialCancellationException(String message) {
        super(message);
    }
}
