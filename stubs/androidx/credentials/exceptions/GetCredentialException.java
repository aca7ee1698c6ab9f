// Stand-in for Credential Manager's GetCredentialException (androidx.credentials is not on Maven Central).
package androidx.credentials.exceptions;

public abstract class GetCredentialException extends Exception {
    protected GetCredentialException(String message) {
        super(message);
    }
}
