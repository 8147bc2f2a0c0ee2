/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.syravio.streamline.ZeroServlet;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.services.error.StreamLineException;

/**
 * JSON-RPC 2.0 over HTTP POST. The listener the subclass gives answers each request; the session id is the
 * request parameter or cookie "sessionId". A notification is answered with 204.
 */
public abstract class DispatcherServlet extends ZeroServlet {

    public DispatcherServlet() {
    }

    /**
     * The listener that answers the calls; ssoRequired is the init parameter "ssoRequired" (may be null).
     */
    public abstract JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (frameBasedValidation && !checkCallPreconditions(req, resp)) {
            return;
        }
        String body = HttpServices.getRequestBody(req);
        String sessionId = req.getParameter("sessionId");
        if (sessionId == null && req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if ("sessionId".equals(cookie.getName())) {
                    sessionId = cookie.getValue();
                }
            }
        }
        Object response = getJsonRpcListener(getInitParameter("ssoRequired")).process(body, sessionId);
        if (response == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        try {
            HttpServices.sendJSONMessage(req, resp, response);
        } catch (StreamLineException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
    }
}
