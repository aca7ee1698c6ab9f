/*
 * Produces the three values that GameCenterClient puts into its signature headers. sign joins the
 * inputs as text, with the timestamp in decimal and null strings as empty, and md5Hex hashes the
 * UTF-8 bytes into lowercase hex.
 */
package com.privebex.sdk.net;

import java.security.MessageDigest;

/**
 * MD5 请求签名器：签名为 md5Hex(appId + timestamp + appSecret)。
 */
public final class RequestSigner {

    private RequestSigner() {
    }

    /**
     * @return {appId, timestamp, md5Hex(appId + timestamp + appSecret)} 的元组。
     *         method/path/body 不参与签名。
     */
    public static SignedRequest sign(String appId, String appSecret,
                                     String method, String path, String body,
                                     long timestampSeconds) {
        String digest = md5Hex(safe(appId) + timestampSeconds + safe(appSecret));
        // The returned appId is the argument as given, so a null id stays null here even though it
        // was hashed as empty.
        return new SignedRequest(appId, timestampSeconds, digest);
    }

    static String md5Hex(String input) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] raw = md5.digest(safe(input).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            char[] hex = "0123456789abcdef".toCharArray();
            for (byte b : raw) {
                // Masking with 0xFF maps a signed byte to 0 through 255 before splitting it into
                // two hex digits; for example, byte -1 becomes 255 and is written ff, so the
                // 16-byte digest always gives 32 characters.
                int v = b & 0xFF;
                sb.append(hex[v >>> 4]).append(hex[v & 0x0F]);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("MD5 signing failed", e);
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /** 签名元组，由 {@code GameCenterClient} 装入请求头。*/
    public static final class SignedRequest {
        public final String appId;
        public final long timestampSeconds;
        public final String signature;

        SignedRequest(String appId, long timestampSeconds, String signature) {
            this.appId = appId;
            this.timestampSeconds = timestampSeconds;
            this.signature = signature;
        }
    }
}
