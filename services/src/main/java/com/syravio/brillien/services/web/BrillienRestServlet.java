/*
 * Serves REST calls through the mediator, validation and sendError it inherits from PureServlet.
 * The path names the presence and the service, the body's JSON object becomes the parameters, and
 * the response is sent back as JSON. Both Brillien and StreamLine errors end in sendError with
 * their code, message and value.
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.services.websocket.applications.purity.PureServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.web.HttpServices;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The REST place (RestMediator): a POST to &lt;path&gt;/&lt;presence&gt;/&lt;service&gt;[?apiVersion=..] with the
 * parameters as a JSON object calls the service and answers with its response as JSON; an error is
 * answered with HTTP 400 and the error communication, as PureServlet does.
 */
public class BrillienRestServlet extends PureServlet {

    protected static BrillienRestServlet servletInstance = new BrillienRestServlet();

    public static BrillienRestServlet getServletInstance() {
        return servletInstance;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The body is read before the precondition check, which may answer the request itself and
        // stop here.
        String body = HttpServices.getRequestBody(req);
        if (frameBasedValidation && !checkCallPreconditions(req, resp)) {
            return;
        }
        // "/shop/count" splits into "", "shop" and "count", the three parts required. A missing
        // path gives "" and one part, and "/shop" gives two, so both are refused. A trailing slash
        // adds no part, because split drops trailing empty strings.
        String[] path = (req.getPathInfo() == null ? "" : req.getPathInfo()).split("/");
        try {
            if (path.length != 3) {
                throw new BrillienException(-32600, "Call " + req.getServletPath() + "/<presence>/<service>.");
            }
            // A missing apiVersion query parameter passes null.
            BrillienCommunication comm = mediator.prepareNewCommunication(path[1], req.getParameter("apiVersion"), path[2],
                    Communication.TYPE_GET, JsonServices.parseJSON(body, HashMap.class));
            // The service's answer is the response carried by the communication that
            // sendCommunication returns.
            HttpServices.sendJSONMessage(req, resp, mediator.sendCommunication(comm).acquireResponse());
        } catch (BrillienException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getValue());
        } catch (StreamLineException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
    }
}
