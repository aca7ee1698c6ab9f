/*
 * Writes SDK diagnostics to one replaceable sink, dropping messages below a minimum level and
 * redacting secrets first. Warnings and errors are also sent as SdkLog events to registered
 * listeners. A per-thread flag stops a listener that logs from causing mirror recursion.
 */
package com.privebex.sdk.core;

import com.privebex.sdk.PriveBexSdkListener;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class SdkLogger {
    /** Diagnostic logger sink. */
    public interface Sink { void log(int level, String tag, String message, Throwable error); }
    private SdkLogger() {}

    /**
     * Levels are ordered numerically; a message is kept when its level is at least minLevel.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARN = 2;
    public static final int LEVEL_ERROR = 3;
    public static final String TAG = "PriveBexSDK";
    /**
     * Group 1 keeps a sensitive key and its separator, and group 2 is the value, whether quoted or
     * running to a comma, semicolon, space or brace; "password=abc123, x" becomes
     * "password=<redacted>, x".
     */
    private static final Pattern SENSITIVE_KV = Pattern.compile(
            "(?i)((?:app[-_]?secret|secret|jwt|id[-_]?token|purchase[-_]?token|access[-_]?token|refresh[-_]?token|authorization|event[-_]?key|x-event-key|password|full[-_]?order[-_]?id|order[-_]?secret)(?:\\s*[\"']?\\s*[:=]\\s*))(\"[^\"\\n]*\"|'[^'\\n]*'|[^,;\\s}]+)");
    /**
     * Matches three dot-separated base64url segments that start with eyJ.
     */
    private static final Pattern JWT_LIKE = Pattern.compile("eyJ[A-Za-z0-9_\\-]{8,}\\.[A-Za-z0-9_\\-]{4,}\\.[A-Za-z0-9_\\-]{4,}");

    /**
     * Discards everything until install() supplies a real sink.
     */
    private static volatile Sink sink = new Sink() { @Override public void log(int level, String tag, String message, Throwable error) {} };
    private static volatile int minLevel = LEVEL_INFO;
    private static final CopyOnWriteArrayList<PriveBexSdkListener> logMirrors = new CopyOnWriteArrayList<>();
    /**
     * True only while this thread is sending mirror events.
     */
    private static final ThreadLocal<Boolean> mirroring = new ThreadLocal<>();

    /** Installs the output sink (when non-null) and the minimum level. */
    public static void install(Sink output, int level) {
        // A null sink keeps the current one, but the level is still applied.
        if (output != null) sink = output;
        minLevel = level;
    }

    public static void setLevel(String value) {
        // Unknown names, including null, leave the level unchanged.
        if ("verbose".equals(value)) minLevel = LEVEL_VERBOSE;
        else if ("info".equals(value)) minLevel = LEVEL_INFO;
        else if ("warn".equals(value)) minLevel = LEVEL_WARN;
        else if ("error".equals(value)) minLevel = LEVEL_ERROR;
    }

    /** Registers a listener that receives {@code SdkLog} events emitted at warning/error level. */
    public static void addMirror(PriveBexSdkListener listener) {
        // addIfAbsent keeps a listener from being registered twice.
        if (listener != null) logMirrors.addIfAbsent(listener);
    }

    /** Removes a listener previously registered with {@link #addMirror(PriveBexSdkListener)}. */
    public static void removeMirror(PriveBexSdkListener listener) {
        logMirrors.remove(listener);
    }

    public static void v(String message) { log(LEVEL_VERBOSE, message, null, false); }
    public static void i(String message) { log(LEVEL_INFO, message, null, false); }
    /**
     * Only warnings and errors are mirrored to listeners.
     */
    public static void w(String message) { log(LEVEL_WARN, message, null, true); }
    public static void e(String message, Throwable error) { log(LEVEL_ERROR, message, error, true); }

    private static void log(int level, String message, Throwable error, boolean mirror) {
        // Filtered messages skip redaction entirely.
        if (level < minLevel) return;
        String redacted = redactMessage(message);
        sink.log(level, TAG, redacted, error);
        // A warning logged by a mirror listener on this thread still reaches the sink but is not
        // mirrored again.
        if (!mirror || Boolean.TRUE.equals(mirroring.get())) return;
        mirroring.set(Boolean.TRUE);
        try {
            for (PriveBexSdkListener listener : logMirrors) {
                // Each listener's exception is swallowed so one failing mirror does not stop the
                // rest.
                try {
                    listener.onEvent("SdkLog", SdkLogPayload.build(levelName(level), TAG, redacted));
                } catch (Exception ignored) {}
            }
        } finally {
            // Reset in finally so a throw cannot leave mirroring disabled for this thread.
            mirroring.set(Boolean.FALSE);
        }
    }

    static String redactMessage(String message) {
        // Null becomes an empty string and empty input is returned as is.
        if (message == null || message.isEmpty()) return message == null ? "" : message;
        String output = SENSITIVE_KV.matcher(message).replaceAll("$1<redacted>");
        // Covers naked JWTs in free-form errors.
        return JWT_LIKE.matcher(output).replaceAll("<redacted>");
    }

    /**
     * Does not take a secret value; it appends a marker to the given name, so redact("jwt") gives
     * "jwt=<redacted>".
     */
    public static String redact(String value) { return value + "=<redacted>"; }

    /**
     * Any level outside the four constants is reported as "info".
     */
    private static String levelName(int level) {
        switch (level) {
            case LEVEL_VERBOSE: return "verbose";
            case LEVEL_WARN: return "warn";
            case LEVEL_ERROR: return "error";
            default: return "info";
        }
    }
}
