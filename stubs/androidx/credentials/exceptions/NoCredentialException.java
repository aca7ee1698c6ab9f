// Stand-in for Credential Manager's NoCredentialException (androidx.credentials is not on Maven Central).
package androidx.credentials.exceptions;

public final class NoCredentialException extends GetCredentialException {
    public NoCredentialException(String message) {
        super(message);
    }
}
