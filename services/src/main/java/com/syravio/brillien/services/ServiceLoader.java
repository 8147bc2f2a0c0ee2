/*
 * Mounts the services module's HTTP servlets when BrillienContext.WEBSERVER_ON is set, and its
 * websocket applications when WEBSERVER_WEBSOCKET_ON is set, each flag checked on its own. It then
 * registers the Timer presence with the liaison whether or not either flag is set.
 * LiaisonControlServlet is created fresh here; every other servlet and application is taken from
 * its getServletInstance or getWebSocketApplicationInstance method.
 */
package com.syravio.brillien.services;

import com.syravio.brillien.core.component.websocket.BrillienWebSocketApplication;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.services.components.time.Timer;
import com.syravio.brillien.services.web.BrillienDispatcherServlet;
import com.syravio.brillien.services.web.BrillienJsonRpcTransport;
import com.syravio.brillien.services.web.BrillienRestServlet;
import com.syravio.brillien.services.web.LiaisonControlServlet;
import com.syravio.brillien.services.web.LogCatcherServlet;
import com.syravio.brillien.services.web.purity.PurityServlet;
import com.syravio.brillien.services.websocket.applications.DelegatorWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.GZippedJsonRpcWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.HelloWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.JsonRpcWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.LogCatcherWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.purity.PureServlet;
import com.syravio.brillien.services.websocket.applications.purity.PureWebSocketApplication;
import com.syravio.streamline.webserver.WebServer;

import javax.servlet.http.HttpServlet;

/**
 * Start of the services module, loaded by name and called by BrillienServices.startServices: mounts the
 * module's servlets and websocket applications on the WebServer and registers the Timer presence.
 */
public class ServiceLoader {

    public static void startServices() throws Exception {
        if (BrillienContext.WEBSERVER_ON) {
            // The dispatcher servlet's context and path come from BrillienContext, while the
            // JSON-RPC transport and the REST servlet use WebServer's context and path constants.
            WebServer.addHttpService(BrillienContext.WEBSERVER_JSONRPC_SERVLET_CONTEXT, BrillienContext.WEBSERVER_JSONRPC_SERVLET_PATH,
                    BrillienDispatcherServlet.getServletInstance(), null, new String[0]);
            WebServer.addHttpService(WebServer.JSONRPC_TRANS_CONTEXT, WebServer.JSONRPC_TRANS_PATH, BrillienJsonRpcTransport.getServletInstance(), null, new String[0]);
            WebServer.addHttpService(WebServer.REST_SERVLET_CONTEXT, WebServer.REST_SERVLET_PATH, BrillienRestServlet.getServletInstance(), null, new String[0]);
            // as PresenceLoader mounts the servlets of an archive: "/" + simple class name
            for (HttpServlet servlet : new HttpServlet[] { new LiaisonControlServlet(), LogCatcherServlet.getServletInstance(),
                    PurityServlet.getServletInstance(), PureServlet.getServletInstance() }) {
                // With the empty context, PurityServlet for example is reached at
                // "/PurityServlet", so renaming one of these classes changes its URL.
                WebServer.addHttpService("", "/" + servlet.getClass().getSimpleName(), servlet, null, new String[0]);
            }
        }
        if (BrillienContext.WEBSERVER_WEBSOCKET_ON) {
            for (BrillienWebSocketApplication application : new BrillienWebSocketApplication[] {
                    HelloWebSocketApplication.getWebSocketApplicationInstance(), JsonRpcWebSocketApplication.getWebSocketApplicationInstance(),
                    GZippedJsonRpcWebSocketApplication.getWebSocketApplicationInstance(), PureWebSocketApplication.getWebSocketApplicationInstance(),
                    DelegatorWebSocketApplication.getWebSocketApplicationInstance(), LogCatcherWebSocketApplication.getWebSocketApplicationInstance() }) {
                // The url joins the websocket context and the application's deployment name: a
                // context "/ws" and a deployment name "x" give "/ws/x".
                String url = BrillienContext.WEBSERVER_WEBSOCKET_CONTEXT + "/" + application.getDeploymentName();
                // Each application is initialised and told its own url before it is added to the
                // WebServer, so it is set up by the time it becomes reachable.
                application.initWebSocketApplication();
                application.setServiceContext(url);
                WebServer.addWebSocketApplication(url, application);
            }
        }
        // Registration runs last, after the web services above have been mounted.
        BrillienServices.liaison.registerPresence(Timer.class);
    }
}
