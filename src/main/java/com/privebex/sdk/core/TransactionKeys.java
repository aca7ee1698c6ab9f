/*
 * Derives fixed-length identifiers for purchases from SHA-256 hex digests. stableKey picks the
 * first available purchase fact and hashes it with a type prefix. tokenHash shortens a purchase
 * token's digest for use as a reference.
 */
package com.privebex.sdk.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Stable purchase identities; keys and token hashes are SHA-256 derived, not raw values. */
public final class TransactionKeys {
    private TransactionKeys() {}

    public static String stableKey(String productId, String orderId,
                                   String purchaseToken, String googleOrderId) {
        // Priority is order id, then product and purchase token, then Google order id; if all are
        // empty it throws.
        String source;
        if (orderId != null && !orderId.isEmpty()) source = "o:" + orderId;
        else if (purchaseToken != null && !purchaseToken.isEmpty()) source = "t:" + productId + ":" + purchaseToken;
        else if (googleOrderId != null && !googleOrderId.isEmpty()) source = "g:" + googleOrderId;
        else throw new IllegalArgumentException("no stable purchase fact available");
        // Prefixes o:, t: and g: keep equal values from different sources from giving the same
        // key; the digest is cut to 32 hex characters, which is 128 bits.
        return "purchase:" + sha256Hex(source).substring(0, 32);
    }

    public static String tokenHash(String purchaseToken) {
        // A null or empty token gives an empty hash.
        if (purchaseToken == null || purchaseToken.isEmpty()) return "";
        // Keeps 16 hex characters, which is 64 bits of the digest.
        return sha256Hex(purchaseToken).substring(0, 16);
    }

    public static String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            // Two lowercase hex digits per byte, so the result is always 64 characters.
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte current : bytes) {
                // The high nibble is written first; the mask removes the sign bits that shifting a
                // negative byte brings in.
                builder.append(Character.forDigit((current >> 4) & 0x0f, 16));
                builder.append(Character.forDigit(current & 0x0f, 16));
            }
            return builder.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
