/*
 * Lazily builds one JSON-RPC listener for the servlet dispatcher, backed by a connected mediator.
 * The constructor runs the init hooks, which do nothing here and are for subclasses to fill. The
 * first call to getJsonRpcListener reads credentials, sets up the mediator context, creates and
 * connects the mediator, then wraps it with the references map. destroy disconnects the mediator
 * and clears the shared context.
 */
package com.syravio.brillien.services.web;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.web.DispatcherServlet;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class BrillienDispatcherServlet extends DispatcherServlet {
    public BrillienDispatcherServlet() {
	super();
	// These run after this class's field initializers, so references already exists, but before
	// any subclass field initializers run.
	initMediatorContext();
	initReferences();
    }

    protected static BrillienDispatcherServlet servletInstance = new BrillienDispatcherServlet();
    protected HashMap<String, String> references = new HashMap<String, String>();
    protected BrillienMediator mediator;
    protected BrillienJsonRpcListener listener;

    public static BrillienDispatcherServlet getServletInstance() {
	return servletInstance;
    }

    public BrillienJsonRpcListener getListener() {
	return listener;
    }

    protected void initMediatorContext() {
	return;
    }

    protected void setupMediatorContext(ServletConfig servletConfig) {
	return;
    }

    protected void initReferences() {
	return;
    }

    @Override
    public JsonRpcListener getJsonRpcListener(String ssoRequired) throws ServletException {
	// The listener is cached, so the ssoRequired value from later calls has no effect.
	if (listener == null) {
	    String username = getServletConfig().getInitParameter("username");
	    String password = getServletConfig().getInitParameter("password");
	    // A missing username replaces the password too, even when a password was configured.
	    if (username == null) {
		username = "dispatcher";
		password = "dispatcher";
	    }
	    try {
		if (mediator == null) {
		    setupMediatorContext(getServletConfig());
		    mediator = BrillienContext.newMediator(username, password);
		    mediator.connect();
		}
	    } catch (BrillienException e) {
		throw new ServletException(e);
	    }
	    // A null flag means no SSO, and parseBoolean is true only for "true" in any case.
	    listener = new BrillienJsonRpcListener(ssoRequired == null ? false : Boolean.parseBoolean(ssoRequired), logger,
		    mediator, references);
	}
	return listener;
    }

    @Override
    public void destroy() {
	try {
	    if (mediator != null) {
		mediator.disconnect();
	    }
	} catch (BrillienException e) {
	    // ignore
	}
	// Cleanup runs even when disconnecting fails.
	BrillienContext.cleanup();
    }

}
