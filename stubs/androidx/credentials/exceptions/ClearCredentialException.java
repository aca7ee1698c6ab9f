// Stand-in for Credential Manager's ClearCredentialException (androidx.credentials is not on Maven Central).
// The stand-in never fails to clear, so nothing throws it.
package androidx.credentials.exceptions;

public abstract class ClearCredentialException extends Exception {
    protected ClearCredentialException(String message) {
        super(message);
    }
}
