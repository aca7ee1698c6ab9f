// Stand-in for Credential Manager (androidx.credentials is not on Maven Central) with the Google ID
// provider behind it. The device holds one Google account; it is authorized for this app once an
// interactive sign-in went through, until the credential state is cleared. Its ID token is an
// unsigned JWT (header.payload.) naming that account, for the request's server client id and nonce.
package androidx.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class CredentialManager {
    private static final String ACCOUNT_SUB = "100000000000000000001";
    private static final String ACCOUNT_EMAIL = "player@device.test";
    private static final String ACCOUNT_NAME = "Device Player";

    private static volatile boolean accountAuthorized;

    private final Handler main = new Handler(Looper.getMainLooper());

    private CredentialManager() {
    }

    public static CredentialManager create(Context context) {
        return new CredentialManager();
    }

    /** Answers on a later main-thread turn, through the given executor. */
    public void getCredentialAsync(Context context, final GetCredentialRequest request,
                                   final CancellationSignal signal, final Executor executor,
                                   final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        main.post(() -> {
            // Only the first option is read, unlike Credential Manager, which considers every
            // option in the request.
            GetGoogleIdOption option = request.options.get(0);
            if (signal != null && signal.isCanceled()) {
                executor.execute(() -> callback.onError(new GetCredentialCancellationException("request canceled")));
            } else if (option.getFilterByAuthorizedAccounts() && !accountAuthorized) {
                executor.execute(() -> callback.onError(new NoCredentialException("no authorized account")));
            } else {
                // No account picker or consent screen is shown: any request that does not filter
                // by authorized accounts succeeds at once with the fixed account and marks it
                // authorized.
                accountAuthorized = true;
                Bundle data = new Bundle();
                data.putString(GoogleIdTokenCredential.DATA_ID_TOKEN, idToken(option));
                GetCredentialResponse response = new GetCredentialResponse(
                        new CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data));
                executor.execute(() -> callback.onResult(response));
            }
        });
    }

    public void clearCredentialStateAsync(ClearCredentialStateRequest request, CancellationSignal signal,
                                          final Executor executor,
                                          final CredentialManagerCallback<Void, ClearCredentialException> callback) {
        accountAuthorized = false;
        executor.execute(() -> callback.onResult(null));
    }

    private static String idToken(GetGoogleIdOption option) {
        long now = System.currentTimeMillis() / 1000L;
        Map<String, Object> claims = new LinkedHashMap<String, Object>();
        claims.put("iss", "https://accounts.google.com");
        claims.put("aud", option.getServerClientId());
        claims.put("sub", ACCOUNT_SUB);
        claims.put("email", ACCOUNT_EMAIL);
        claims.put("name", ACCOUNT_NAME);
        if (option.getNonce() != null) {
            claims.put("nonce", option.getNonce());
        }
        claims.put("iat", now);
        claims.put("exp", now + 3600L);
        Map<String, Object> header = new LinkedHashMap<String, Object>();
        // The token is unsigned, with alg none and an empty third part, unlike a real Google ID
        // token, which Google signs.
        header.put("alg", "none");
        header.put("typ", "JWT");
        return base64Url(new JSONObject(header)) + "." + base64Url(new JSONObject(claims)) + ".";
    }

    private static String base64Url(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
