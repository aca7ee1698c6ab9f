/*
 * Sends one request over HttpURLConnection and returns the status and body as an HttpResult
 * without throwing. request sets the timeouts, copies the headers, writes a body only for non-GET
 * calls, then reads the whole response as UTF-8; get and postJson just fix the method. Any
 * exception becomes a failure result, and the connection is always disconnected.
 */
package com.privebex.sdk.net;

import android.os.SystemClock;

import com.privebex.sdk.core.SdkLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GC 直连的最小 HTTP 传输：{@link HttpURLConnection} + 固定 connect/read 超时。
 *
 * 请求中的 Exception（含 socket timeout / DNS / refused）转为 {@link HttpResult#failure}。
 */
public final class HttpTransport {

    private final int timeoutMillis;

    public HttpTransport(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public HttpResult request(String method, String url, Map<String, String> headers, String body) {
        long startMs = SystemClock.elapsedRealtime();
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            // The same value limits the connect phase and each read separately, so a slow response
            // can take longer than timeoutMillis in total.
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // An empty body is not written at all, so a POST with an empty string goes out with no
            // request body.
            boolean hasBody = body != null && !body.isEmpty() && !"GET".equalsIgnoreCase(method);
            if (hasBody) {
                conn.setDoOutput(true);
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                os.write(bytes);
                os.flush();
                os.close();
            }
            int status = conn.getResponseCode();
            // Statuses 200 to 399 read the normal stream and all others read the error stream,
            // which can be null and then yields an empty body.
            InputStream is = status >= 200 && status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String respBody = readStream(is);
            long elapsed = SystemClock.elapsedRealtime() - startMs;
            SdkLogger.v(method + " " + pathOnly(url) + " -> " + status + " (" + elapsed + "ms, " + (respBody == null ? 0 : respBody.length()) + " chars)");
            return HttpResult.success(status, respBody);
        } catch (Exception e) {
            long elapsed = SystemClock.elapsedRealtime() - startMs;
            // 传输层失败：timeout / DNS / refused / IO。统一转为失败结果。
            SdkLogger.v(method + " " + pathOnly(url) + " -> network failure (" + elapsed + "ms)");
            // Only the exception's class name is kept, for example SocketTimeoutException, and
            // ApiResponse passes it on as the message.
            return HttpResult.failure(e.getClass().getSimpleName());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public HttpResult get(String url, Map<String, String> headers) {
        return request("GET", url, headers, null);
    }

    public HttpResult postJson(String url, Map<String, String> headers, String jsonBody) {
        // A map passed in by the caller is modified in place when Content-Type is missing; a null
        // map is replaced by a new one.
        Map<String, String> h = headers == null ? new LinkedHashMap<String, String>() : headers;
        if (!h.containsKey("Content-Type")) {
            h.put("Content-Type", "application/json");
        }
        return request("POST", url, h, jsonBody);
    }

    private static String readStream(InputStream is) {
        if (is == null) return "";
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** 仅保留 path（去 host+query），用于日志。*/
    private static String pathOnly(String url) {
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? 0 : url.indexOf('/', schemeEnd + 3);
        if (pathStart < 0) return "/";
        String path = url.substring(pathStart);
        int q = path.indexOf('?');
        return q >= 0 ? path.substring(0, q) : path;
    }
}
