/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.purity;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.syravio.streamline.ZeroServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.HttpServices;

/**
 * "Pure JSON" servlet: the POSTed body is handed to call, and what call gives is sent back as JSON.
 */
public class PurityServlet extends ZeroServlet {

    public PurityServlet() {
    }

    /**
     * Turns the request body into the response object.
     */
    protected Object call(String requestString) throws StreamLineException {
        throw new StreamLineException(-32601, "Method not found", null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String body = HttpServices.getRequestBody(req);
        if (frameBasedValidation && !checkCallPreconditions(req, resp)) {
            return;
        }
        try {
            HttpServices.sendJSONMessage(req, resp, call(body));
        } catch (StreamLineException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
    }
}
