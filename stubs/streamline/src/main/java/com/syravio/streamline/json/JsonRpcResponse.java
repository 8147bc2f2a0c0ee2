/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.json;

import java.util.LinkedHashMap;
import java.util.Map;

import org.svenson.JSONable;
import org.svenson.SvensonRuntimeException;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

/**
 * A JSON-RPC 2.0 response: {"jsonrpc":"2.0","result":..,"id":..} or {"jsonrpc":"2.0","error":{..},"id":..}.
 * R is the type of the result, I the type of the id.
 */
public class JsonRpcResponse<R, I> implements JSONable {

    private R result;
    private JsonRpcError error;
    private I id;

    public JsonRpcResponse() {
    }

    public static JsonRpcResponse createResponse(JsonRpcRequest request, Object result) {
        JsonRpcResponse<Object, Object> response = new JsonRpcResponse<Object, Object>();
        response.result = result;
        response.id = request.getId();
        return response;
    }

    public static JsonRpcResponse createErrorResponse(JsonRpcError error, Object id) {
        JsonRpcResponse<Object, Object> response = new JsonRpcResponse<Object, Object>();
        response.error = error;
        response.id = id;
        return response;
    }

    public R getResult() {
        return result;
    }

    public JsonRpcError getError() {
        return error;
    }

    public I getId() {
        return id;
    }

    /**
     * Writes "result" or "error", never both, as JSON-RPC 2.0 asks.
     */
    public String toJSON() {
        Map<String, Object> envelope = new LinkedHashMap<String, Object>();
        envelope.put("jsonrpc", "2.0");
        if (error != null) {
            envelope.put("error", error);
        } else {
            envelope.put("result", result);
        }
        envelope.put("id", id);
        try {
            return JsonServices.toJSON(envelope);
        } catch (StreamLineException e) {
            throw new SvensonRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return "JsonRpcResponse [result=" + result + ", error=" + error + ", id=" + id + "]";
    }
}
