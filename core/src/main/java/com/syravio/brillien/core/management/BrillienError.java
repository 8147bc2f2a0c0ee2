package com.syravio.brillien.core.management;

/**
 * An error returned, not thrown, as the result of processing a message whose error reply was
 * already sent.
 */
public class BrillienError {
    private Integer errorCode;
    private String message;
    private Object value;

    public BrillienError(Integer errorCode, String message, Object value) {
        this.errorCode = errorCode;
        this.message = message;
        this.value = value;
    }

    public BrillienError(Integer errorCode, String message) {
        this(errorCode, message, null);
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getValue() {
        return value;
    }
}
