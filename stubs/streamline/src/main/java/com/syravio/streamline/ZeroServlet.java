/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.HttpServices;

/**
 * Base of the library's servlets: where it is mounted (context and service name), a logger, the
 * precondition check of a call and JSON answers.
 */
public class ZeroServlet extends HttpServlet {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * When true, a call is served only after checkCallPreconditions passes.
     */
    protected boolean frameBasedValidation = true;

    /**
     * The context segment of the URL, without "/", or null for none.
     */
    public String getContext() {
        return null;
    }

    /**
     * The service segment of the URL, without "/".
     */
    public String getServiceName() {
        return getClass().getSimpleName();
    }

    /**
     * Validates a call; on failure it answers the call itself and gives false.
     */
    protected boolean checkCallPreconditions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        return true;
    }

    /**
     * Answers with a JSON-RPC error envelope. req may be null.
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse resp, int code, String message, Object value) throws IOException {
        try {
            HttpServices.sendJSONMessage(req, resp, new JsonRpcError(code, message, value).wrapResponse());
        } catch (StreamLineException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    protected void sendResponse(HttpServletRequest req, HttpServletResponse resp, Object payload) throws IOException, StreamLineException {
        HttpServices.sendJSONMessage(req, resp, payload);
    }
}
