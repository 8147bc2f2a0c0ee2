/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.json;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

/**
 * The server side of JSON-RPC 2.0, apart from the transport: parses a request, converts its params to the
 * types the subclass names, calls the subclass and builds the response.
 */
public abstract class JsonRpcListener {

    protected boolean ssoRequired;
    protected Logger logger;

    public JsonRpcListener(boolean ssoRequired, Logger logger) {
        this.ssoRequired = ssoRequired;
        this.logger = logger;
    }

    protected boolean isSsoRequired() {
        return ssoRequired;
    }

    protected abstract List<String> getParameterNames(String sessionId, String methodname) throws StreamLineException;

    protected abstract List<Class> getParameterTypes(String sessionId, String methodname) throws StreamLineException;

    protected abstract Map<String, Class> getParameterMap(String sessionId, String methodname) throws StreamLineException;

    protected abstract JsonRpcResponse call(String sessionId, JsonRpcRequest typisedRequest) throws StreamLineException;

    /**
     * Answers one request. Gives the response to send, or null for a notification (a request without id).
     * Never throws: every failure becomes an error response.
     */
    public Object process(String request, String sessionId) {
        HashMap<String, Object> envelope;
        try {
            envelope = request == null ? null : JsonServices.parseJSON(request, HashMap.class);
        } catch (Exception e) {
            envelope = null;
        }
        if (envelope == null) {
            return JsonRpcServices.ERROR_PARSE.wrapResponse();
        }
        Object id = envelope.get("id");
        Object method = envelope.get("method");
        Object params = envelope.get("params");
        if (!(method instanceof String) || (params != null && !(params instanceof Map) && !(params instanceof List))) {
            return JsonRpcResponse.createErrorResponse(JsonRpcServices.ERROR_INVALID_REQUEST, id);
        }
        JsonRpcResponse response;
        try {
            JsonRpcRequest typised = new JsonRpcRequest((String) method, typise(sessionId, (String) method, params), id);
            response = call(sessionId, typised);
        } catch (StreamLineException e) {
            response = JsonRpcResponse.createErrorResponse(new JsonRpcError(e.getErrorCode(), e.getMessage(), e.getPayLoad()), id);
        } catch (ClassCastException e) {
            response = JsonRpcResponse.createErrorResponse(new JsonRpcError(JsonRpcServices.ERROR_INVALID_PARAMS.getCode(),
                    JsonRpcServices.ERROR_INVALID_PARAMS.getMessage(), e.getMessage()), id);
        } catch (RuntimeException e) {
            if (logger != null) {
                logger.error(e.getMessage(), e);
            }
            response = JsonRpcResponse.createErrorResponse(new JsonRpcError(JsonRpcServices.ERROR_INTERNAL_ERROR.getCode(),
                    JsonRpcServices.ERROR_INTERNAL_ERROR.getMessage(), e.getMessage()), id);
        }
        return envelope.containsKey("id") ? response : null;
    }

    /**
     * Named params become a HashMap, positional ones a List, each value converted to its declared type.
     */
    private Object typise(String sessionId, String method, Object params) throws StreamLineException {
        if (params instanceof Map) {
            Map<String, Class> types = getParameterMap(sessionId, method);
            HashMap<String, Object> typised = new HashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params).entrySet()) {
                String name = (String) entry.getKey();
                typised.put(name, convert(entry.getValue(), types.get(name)));
            }
            return typised;
        }
        if (params instanceof List) {
            List<Class> types = getParameterTypes(sessionId, method);
            List<Object> typised = new ArrayList<Object>();
            List<?> values = (List<?>) params;
            for (int i = 0; i < values.size(); i++) {
                typised.add(convert(values.get(i), i < types.size() ? types.get(i) : null));
            }
            return typised;
        }
        return params;
    }

    private Object convert(Object value, Class type) throws StreamLineException {
        if (value == null || type == null) {
            return value;
        }
        Class boxed = MethodType.methodType(type).wrap().returnType();
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (boxed == Integer.class) {
                return n.intValue();
            } else if (boxed == Long.class) {
                return n.longValue();
            } else if (boxed == Double.class) {
                return n.doubleValue();
            } else if (boxed == Float.class) {
                return n.floatValue();
            } else if (boxed == Short.class) {
                return n.shortValue();
            } else if (boxed == Byte.class) {
                return n.byteValue();
            }
        }
        if (value instanceof Map || value instanceof List) {
            // a JSON object or array: svenson builds the declared type from it
            return JsonServices.parseJSON(JsonServices.toJSON(value), boxed);
        }
        return value;
    }
}
