package com.belvalio.exception;

/**
 * 所有 Belvalio API 异常的基类。
 */
public class BelvalioApiException extends RuntimeException {

    /**
     * Unchecked root of every exception this client throws, so callers can catch this one type to
     * handle any API failure.
     */
    public BelvalioApiException(String message) {
        super(message);
    }
}
