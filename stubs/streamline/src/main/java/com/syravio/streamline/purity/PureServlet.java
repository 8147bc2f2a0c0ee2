/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.purity;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.syravio.streamline.apikey.ApiKeyValidator;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.sso.SessionValidator;
import com.syravio.streamline.web.HttpServices;

/**
 * A PurityServlet that hands the request's cookies to call and, where required, checks an API key
 * ("apiKey") and a session ("sessionId"), each read from a header, a parameter or a cookie of that name.
 */
public class PureServlet extends PurityServlet {

    public PureServlet() {
    }

    /**
     * Whether a call needs an API key: the init parameter "apiKeyRequired".
     */
    protected boolean checkApiKeyRequired() {
        return Boolean.parseBoolean(getInitParameter("apiKeyRequired"));
    }

    /**
     * Whether a call needs a signed-in session: the init parameter "ssoRequired".
     */
    protected boolean checkSsoRequired() {
        return Boolean.parseBoolean(getInitParameter("ssoRequired"));
    }

    protected ApiKeyValidator getApiKeyValidator() throws ServletException {
        return null;
    }

    protected SessionValidator getSessionValidator() throws ServletException {
        return null;
    }

    /**
     * Turns the request body into the response object; cookies maps each cookie name to its value.
     */
    protected Object call(String request, HashMap<String, String> cookies) throws StreamLineException {
        return call(request);
    }

    @Override
    protected boolean checkCallPreconditions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (checkApiKeyRequired()) {
            String apiKey = read(req, "apiKey");
            ApiKeyValidator validator = getApiKeyValidator();
            boolean valid;
            try {
                valid = apiKey != null && validator != null && validator.isValid(apiKey);
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                sendError(req, resp, -32600, "Invalid API key.", null);
                return false;
            }
        }
        if (checkSsoRequired()) {
            String sessionId = read(req, "sessionId");
            SessionValidator validator = getSessionValidator();
            boolean valid;
            try {
                valid = sessionId != null && validator != null && validator.isValidSession(sessionId);
            } catch (Exception e) {
                valid = false;
            }
            if (!valid) {
                sendError(req, resp, -32600, "Invalid session.", null);
                return false;
            }
        }
        return true;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String body = HttpServices.getRequestBody(req);
        if (frameBasedValidation && !checkCallPreconditions(req, resp)) {
            return;
        }
        HashMap<String, String> cookies = new HashMap<String, String>();
        if (req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        try {
            HttpServices.sendJSONMessage(req, resp, call(body, cookies));
        } catch (StreamLineException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
    }

    private static String read(HttpServletRequest req, String name) {
        String value = req.getHeader(name);
        if (value == null) {
            value = req.getParameter(name);
        }
        if (value == null && req.getCookies() != null) {
            for (Cookie cookie : req.getCookies()) {
                if (name.equals(cookie.getName())) {
                    value = cookie.getValue();
                }
            }
        }
        return value;
    }
}
