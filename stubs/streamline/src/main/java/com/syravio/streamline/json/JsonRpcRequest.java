/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.json;

/**
 * A JSON-RPC 2.0 request: {"jsonrpc":"2.0","method":..,"params":{..} or [..],"id":..}.
 */
public class JsonRpcRequest {

    private String jsonrpc = "2.0";
    private String method;
    private Object params;
    private Object id;

    public JsonRpcRequest(String method, Object params, Object id) {
        this.method = method;
        this.params = params;
        this.id = id;
    }

    public String getJsonrpc() {
        return jsonrpc;
    }

    public String getMethod() {
        return method;
    }

    public Object getParams() {
        return params;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return "JsonRpcRequest [method=" + method + ", params=" + params + ", id=" + id + "]";
    }
}
