/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.json;

/**
 * The error objects that JSON-RPC 2.0 defines.
 */
public class JsonRpcServices {

    public static final JsonRpcError ERROR_PARSE = new JsonRpcError(-32700, "Parse error", null);
    public static final JsonRpcError ERROR_INVALID_REQUEST = new JsonRpcError(-32600, "Invalid Request", null);
    public static final JsonRpcError ERROR_INVALID_PARAMS = new JsonRpcError(-32602, "Invalid params", null);
    public static final JsonRpcError ERROR_INTERNAL_ERROR = new JsonRpcError(-32603, "Internal error", null);
    public static final JsonRpcError ERROR_SERVER_ERROR = new JsonRpcError(-32000, "Server error", null);
}
