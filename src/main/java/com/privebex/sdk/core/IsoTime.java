package com.privebex.sdk.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** ISO-8601 UTC timestamps, e.g. "2024-05-01T08:30:00.123Z". */
public final class IsoTime {
    private IsoTime() {}

    public static String now() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // UTC, so the literal 'Z' suffix is true. Locale.US keeps the digits ASCII on every
        // device.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
