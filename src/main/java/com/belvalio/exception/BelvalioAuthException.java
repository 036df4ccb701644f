/*
 * Carries a message for authentication failures; the transport throws it for HTTP 401 and 403.
 */
package com.belvalio.exception;

/**
 * 鉴权失败：licence 无效 / 欠费限流（HTTP 401/403）。
 */
public class BelvalioAuthException extends BelvalioApiException {

    public BelvalioAuthException(String message) {
        super(message);
    }
}
