/*
 * Each constructor hands its message and cause to Exception, then sets only the code and payload
 * it takes. The other fields keep their defaults, so getValue is null unless one of the two
 * value-taking constructors was used.
 */
package com.syravio.brillien.kernel;

/**
 * Checked exception of every kernel contract. Carries a JSON-RPC style error code and an optional
 * payload value; constructors without a code use the internal error code -32603.
 */
public class BrillienException extends Exception {

    /**
     * This initializer runs before the constructor bodies, so the int-taking constructors
     * overwrite it; for example, new BrillienException(-32005, msg, cause) yields -32005.
     */
    protected int errorCode = -32603;
    protected Object value;

    public BrillienException(String message) {
        super(message);
    }

    public BrillienException(Throwable cause) {
        super(cause);
    }

    public BrillienException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrillienException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public BrillienException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public BrillienException(int errorCode, String message, Object value) {
        super(message);
        this.errorCode = errorCode;
        this.value = value;
    }

    public BrillienException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public BrillienException(int errorCode, String message, Throwable cause, Object value) {
        super(message, cause);
        this.errorCode = errorCode;
        this.value = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getValue() {
        return value;
    }
}
