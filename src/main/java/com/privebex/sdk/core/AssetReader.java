package com.privebex.sdk.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Minimal helper for reading bundled asset files into a String.
 */
public final class AssetReader {

    private AssetReader() {
    }

    /**
     * Reads {@code assetPath} from the caller's {@link Context#getAssets()} and returns its
     * contents as UTF-8 String, or null on missing arguments or any I/O error.
     */
    public static String read(Context context, String assetPath) {
        // Returns null for missing arguments, the same as for I/O errors, instead of throwing.
        if (context == null || assetPath == null || assetPath.isEmpty()) {
            return null;
        }

        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            // The whole file is held in memory. Malformed UTF-8 bytes become replacement
            // characters rather than causing an error.
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) { }
            }
        }
    }
}
