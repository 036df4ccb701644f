package com.belvalio.exception;

/**
 * 连接 / 读取超时。
 */
public class BelvalioTimeoutException extends BelvalioApiException {

    /**
     * Thrown immediately, with no retry, for a SocketTimeoutException or an IOException whose
     * message contains "timeout".
     */
    public BelvalioTimeoutException(String message) {
        super(message);
    }
}
