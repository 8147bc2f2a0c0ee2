/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.json;

import org.svenson.JSONProperty;

/**
 * The JSON-RPC 2.0 error object: {"code":..,"message":..,"data":..}. Immutable, so the shared constants of
 * {@link JsonRpcServices} stay as they are.
 */
public class JsonRpcError {

    private final int code;
    private final String message;
    private final Object data;

    public JsonRpcError(int code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @JSONProperty(ignoreIfNull = true)
    public Object getData() {
        return data;
    }

    /**
     * A response envelope carrying this error and no id.
     */
    public JsonRpcResponse wrapResponse() {
        return JsonRpcResponse.createErrorResponse(this, null);
    }

    @Override
    public String toString() {
        return "JsonRpcError [code=" + code + ", message=" + message + ", data=" + data + "]";
    }
}
