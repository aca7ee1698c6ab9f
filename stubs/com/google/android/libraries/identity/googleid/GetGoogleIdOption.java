// Stand-in for Google ID's GetGoogleIdOption (the googleid library is not on Maven Central).
package com.google.android.libraries.identity.googleid;

public final class GetGoogleIdOption {
    private final String serverClientId;
    private final String nonce;
    private final boolean filterByAuthorizedAccounts;

    private GetGoogleIdOption(String serverClientId, String nonce, boolean filterByAuthorizedAccounts) {
        this.serverClientId = serverClientId;
        this.nonce = nonce;
        this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getNonce() {
        return nonce;
    }

    public boolean getFilterByAuthorizedAccounts() {
        return filterByAuthorizedAccounts;
    }

    public static final class Builder {
        private String serverClientId;
        private String nonce;
        private boolean filterByAuthorizedAccounts = true;

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public Builder setFilterByAuthorizedAccounts(boolean filterByAuthorizedAccounts) {
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
            return this;
        }

        /** The stand-in device has one account and shows no picker, so auto-select changes nothing. */
        public Builder setAutoSelectEnabled(boolean autoSelectEnabled) {
            // The googleid library's option keeps this flag and exposes it through
            // getAutoSelectEnabled(), but this stub drops the argument.
            return this;
        }

        public GetGoogleIdOption build() {
            if (serverClientId == null || serverClientId.isEmpty()) {
                throw new IllegalArgumentException("serverClientId is required");
            }
            return new GetGoogleIdOption(serverClientId, nonce, filterByAuthorizedAccounts);
        }
    }
}
