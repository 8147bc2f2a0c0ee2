/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.error;

/**
 * Checked exception of the library: an error code (JSON-RPC 2.0 style), a message and an optional payload.
 */
public class StreamLineException extends Exception {

    public static final int ERROR_INTERNAL_ERROR = -32603;

    private final int errorCode;
    private final Object payLoad;

    public StreamLineException(String message) {
        this(ERROR_INTERNAL_ERROR, message, null);
    }

    public StreamLineException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = ERROR_INTERNAL_ERROR;
        this.payLoad = null;
    }

    public StreamLineException(int errorCode, String message, Object payLoad) {
        super(message);
        this.errorCode = errorCode;
        this.payLoad = payLoad;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getPayLoad() {
        return payLoad;
    }
}
