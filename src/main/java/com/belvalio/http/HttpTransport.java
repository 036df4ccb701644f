/*
 * Sends GET requests to a JSON API over one OkHttp client and turns each reply into plain Java
 * objects or an exception. Callers encode path segments with quotePath, gather query values with
 * buildQuery, then call getJson, which builds the URL, retries throttling and gateway statuses
 * with growing waits, and maps the final status to an auth, not-found or general HTTP exception.
 * Bodies go through safeJson, so a payload is a Gson-built Map, List, number or string, or clipped
 * raw text.
 */
package com.belvalio.http;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.belvalio.exception.BelvalioAuthException;
import com.belvalio.exception.BelvalioHttpException;
import com.belvalio.exception.BelvalioTimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP 传输层 · OkHttp + Gson。
 * 统一处理：路径/参数 URL 编码、429/5xx 指数退避重试（~0.4*2^k 秒）、
 * HTTP 状态码 → 异常映射。返回解析后的常规对象：Map / List / 基本类型 / String。
 */
public class HttpTransport {

    public static final String DEFAULT_BASE_URL = "https://api.mairuiapi.com";
    public static final String DEFAULT_UA = "belvalio-java/1.0 (+https://www.mairuiapi.com)";

    /** 对 429（限流）/ 502/503/504（网关/后端抖动）进行退避重试；鉴权 / 404 不重试。 */
    private static final Set<Integer> RETRY_STATUSES = Set.of(429, 502, 503, 504);

    private static final Gson GSON = new Gson();

    private final OkHttpClient client;
    private final String baseUrl;
    private final int maxRetries;

    public HttpTransport(String baseUrl, int connectTimeoutSeconds, int readTimeoutSeconds,
                         int maxRetries, Map<String, String> defaultHeaders) {
        // Trailing slashes are stripped so appending a path, which always starts with "/", never
        // doubles the slash; null selects the default base.
        this.baseUrl = (baseUrl == null ? DEFAULT_BASE_URL : baseUrl).replaceAll("/+$", "");
        // Zero or negative counts fall back to 3, giving up to four requests per call.
        this.maxRetries = maxRetries <= 0 ? 3 : maxRetries;

        // defaultHeaders 当前未使用。
        this.client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutSeconds <= 0 ? 5 : connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds <= 0 ? 60 : readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(readTimeoutSeconds <= 0 ? 60 : readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    public void close() {
        // Stops the client's executor and evicts idle pooled connections so threads and sockets
        // don't linger.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    /** 把单个 path 段做 URL 编码。 */
    public static String quotePath(String seg) {
        // URLEncoder form-encodes, so a space becomes "+" and is rewritten to %20, while "/"
        // becomes %2F and keeps the segment whole; a literal "+" is already %2B, e.g. " a b/c "
        // gives a%20b%2Fc.
        return URLEncoder.encode(seg.trim(), StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("%2E", ".")
                .replace("%2D", "-")
                .replace("%5F", "_");
    }

    /** 构造客户端常用参数（过滤 null/空）。 */
    public static Map<String, String> buildQuery(String st, String et, Integer lt, Map<String, String> extra) {
        // Insertion order puts st, et, lt first; an extra entry with the same key replaces the
        // value but keeps the earlier position, and empty extra values still pass through.
        Map<String, String> q = new LinkedHashMap<>();
        if (st != null && !st.trim().isEmpty()) q.put("st", st.trim());
        if (et != null && !et.trim().isEmpty()) q.put("et", et.trim());
        if (lt != null) q.put("lt", String.valueOf(lt));
        if (extra != null) extra.forEach((k, v) -> { if (v != null) q.put(k, v); });
        return q;
    }

    /** 通用 GET JSON 入口。path 需已编码好；query 值由 OkHttp 编码。 */
    public Object getJson(String path, Map<String, String> query) {
        if (!path.startsWith("/")) path = "/" + path;

        HttpUrl base = HttpUrl.parse(baseUrl + path);
        HttpUrl.Builder builder = base.newBuilder();
        if (query != null) {
            query.forEach(builder::addQueryParameter);
        }
        String url = builder.build().toString();

        IOException lastException = null;
        // Runs maxRetries + 1 times; each retried status or IOException uses up one attempt.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .header("User-Agent", DEFAULT_UA)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Connection", "keep-alive")
                    .build();

            // Try-with-resources closes the response before each retry so its connection can be
            // reused.
            try (Response response = client.newCall(request).execute()) {
                int status = response.code();
                // Waits are 400, 800, 1600 ms for attempts 0 to 2; on the last attempt a retryable
                // status falls through, so a final 429 ends as a general HTTP exception carrying
                // 429.
                if (attempt < maxRetries && RETRY_STATUSES.contains(status)) {
                    double waitMs = 400.0 * Math.pow(2.0, attempt);
                    Thread.sleep((long) waitMs);
                    continue;
                }

                // Read even for error statuses so the exception can carry the parsed payload.
                String bodyStr = response.body() == null ? "" : response.body().string();
                Object payload = safeJson(bodyStr);

                // Auth is checked before the generic >= 400 branch, so 401/403 never become
                // BelvalioHttpException.
                if (status == 401 || status == 403) {
                    throw new BelvalioAuthException(
                            "鉴权失败 HTTP " + status + ": 请检查 licence 是否有效 / 是否欠费限流");
                }
                if (status == 404) {
                    throw new BelvalioHttpException("资源不存在 HTTP 404: " + url,
                            404, payload);
                }
                if (status >= 400) {
                    throw new BelvalioHttpException(
                            "HTTP " + status + ": " + url, status, payload);
                }
                return payload;

            } catch (IOException ex) {
                lastException = ex;
                if (ex instanceof SocketTimeoutException
                        || (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("timeout"))) {
                    throw new BelvalioTimeoutException("请求超时: " + url);
                }
                // Other IOExceptions retry immediately, with no wait, until the last attempt.
                if (attempt >= maxRetries) {
                    throw new BelvalioHttpException("网络错误: " + ex.getMessage());
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by the interrupted sleep so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw new BelvalioHttpException("interrupted");
            }
        }
        throw new BelvalioHttpException("网络错误: "
                + (lastException == null ? "unknown" : lastException.getMessage()));
    }

    /** 安全解析 JSON：失败直接返回原文本（或截断）。 */
    private static Object safeJson(String body) {
        // An empty body comes back as the empty string itself.
        if (body == null || body.isEmpty()) return body;
        try {
            // With Object.class Gson returns every number as Double, so 42 comes back as 42.0.
            JsonElement element = GSON.fromJson(body, JsonElement.class);
            // GSON 会把 JSON object/array/primitive 直接映射到 Java 对应类型
            return GSON.fromJson(element, Object.class);
        } catch (Exception ex) {
            // Unparsable text is returned as is, clipped to its first 500 characters.
            return body.length() > 500 ? body.substring(0, 500) : body;
        }
    }
}
