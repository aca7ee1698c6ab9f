// Stand-in for Credential Manager's ClearCredentialStateRequest (androidx.credentials is not on Maven Central).
package androidx.credentials;

public final class ClearCredentialStateRequest {
}
