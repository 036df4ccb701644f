/*
 * Carries an error message plus an optional HTTP status and parsed response body, both left null
 * for network failures that never got a response.
 */
package com.belvalio.exception;

/**
 * 通用 HTTP 错误：404 / 其他 4xx、5xx / 网络错误 / 重试耗尽。
 */
public class BelvalioHttpException extends BelvalioApiException {

    /**
     * Boxed so failures without a response can leave it null.
     */
    private final Integer statusCode;
    private final Object payload;

    public BelvalioHttpException(String message) {
        this(message, null, null);
    }

    public BelvalioHttpException(String message, Integer statusCode, Object payload) {
        super(message);
        this.statusCode = statusCode;
        this.payload = payload;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public Object getPayload() {
        return payload;
    }
}
