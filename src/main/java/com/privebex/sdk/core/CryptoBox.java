package com.privebex.sdk.core;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals purchase tokens before they are stored, and unseals them for verification and
 * finalization. With secureStoreEnabled the token is encrypted with AES-GCM under a per-install key
 * kept in the SDK preferences; otherwise it is only Base64-encoded. Each sealed value carries its
 * form as a prefix, so rows sealed under the other setting still unseal after the config changes.
 */
public final class CryptoBox {
    private static final String PLAIN_PREFIX = "b64:";
    private static final String AES_PREFIX = "aes:";
    private static final String KEY_PREF = "crypto_box_key";
    /**
     * A fresh random 12-byte IV is drawn for every seal, so sealing the same token twice gives
     * different output.
     */
    private static final int IV_BYTES = 12;

    private final Context appContext;
    private final SdkPreferences prefs;
    private final boolean secureStoreEnabled;
    private final SecureRandom random = new SecureRandom();

    public CryptoBox(Context context, boolean secureStoreEnabled) {
        this.appContext = context.getApplicationContext();
        this.prefs = new SdkPreferences(appContext);
        this.secureStoreEnabled = secureStoreEnabled;
    }

    /** Null or empty input gives null, which callers treat as "no token". */
    public String seal(String plain) {
        if (plain == null || plain.isEmpty()) return null;
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        if (!secureStoreEnabled) return PLAIN_PREFIX + Base64Codec.encode(bytes);
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // doFinal appends a 128-bit tag. The stored bytes are IV, then ciphertext, then tag: a
            // 20-byte token gives 12 + 20 + 16 = 48 bytes before Base64.
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(bytes);
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return AES_PREFIX + Base64Codec.encode(out);
        } catch (Exception e) {
            // A failed encryption throws rather than falling back to the plain Base64 form.
            throw new IllegalStateException("token seal failed", e);
        }
    }

    /** Null, empty or unreadable input gives null. */
    public String unseal(String sealed) {
        if (sealed == null || sealed.isEmpty()) return null;
        try {
            // The prefix decides the form, not the current secureStoreEnabled setting.
            if (sealed.startsWith(PLAIN_PREFIX)) {
                return new String(Base64Codec.decode(sealed.substring(PLAIN_PREFIX.length())), StandardCharsets.UTF_8);
            }
            if (sealed.startsWith(AES_PREFIX)) {
                byte[] in = Base64Codec.decode(sealed.substring(AES_PREFIX.length()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is read back from the first 12 bytes. Data under another key or altered
                // bytes fail the tag check, and the catch below turns that into null.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_BYTES));
                return new String(cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            SdkLogger.w("token unseal failed: " + e.getClass().getSimpleName());
            return null;
        }
        SdkLogger.w("token unseal failed: unknown format");
        return null;
    }

    /** The key is created on first use and kept for the install, so stored rows stay readable. */
    private synchronized SecretKeySpec key() {
        String stored = prefs.getString(KEY_PREF, "");
        byte[] raw;
        if (stored.isEmpty()) {
            // 32 bytes gives an AES-256 key.
            raw = new byte[32];
            random.nextBytes(raw);
            prefs.putString(KEY_PREF, Base64Codec.encode(raw));
            // Written through at once: a key lost to process death would leave sealed rows unreadable.
            SdkPreferences.flush(appContext);
        } else {
            // If the stored key is replaced, earlier "aes:" values fail the tag check and unseal
            // to null.
            raw = Base64Codec.decode(stored);
        }
        return new SecretKeySpec(raw, "AES");
    }
}
