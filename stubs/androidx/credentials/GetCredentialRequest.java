// Stand-in for Credential Manager's GetCredentialRequest (androidx.credentials is not on Maven Central).
// The stand-in knows only the Google ID option.
package androidx.credentials;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    final List<GetGoogleIdOption> options;

    private GetCredentialRequest(List<GetGoogleIdOption> options) {
        this.options = options;
    }

    public static final class Builder {
        private final List<GetGoogleIdOption> options = new ArrayList<GetGoogleIdOption>();

        public Builder addCredentialOption(GetGoogleIdOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() {
            if (options.isEmpty()) {
                throw new IllegalArgumentException("at least one credential option is required");
            }
            return new GetCredentialRequest(new ArrayList<GetGoogleIdOption>(options));
        }
    }
}
