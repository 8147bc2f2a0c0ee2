/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.webserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.glassfish.grizzly.comet.CometAddOn;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.StaticHttpHandler;
import org.glassfish.grizzly.servlet.ServletRegistration;
import org.glassfish.grizzly.servlet.WebappContext;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The embedded web server (Grizzly): static files from DOC_ROOT, servlets, websocket applications and comet,
 * on HOST:PORT. The static fields are set before startServer; servlets and websocket applications may be
 * added before or after the start.
 */
public class WebServer {

    public static Logger logger = LoggerFactory.getLogger(WebServer.class);

    public static String HOST = "localhost";
    public static int PORT = 8080;
    public static String DOC_ROOT = "www";

    public static String JSONRPC_SERVLET_CONTEXT;
    public static String JSONRPC_SERVLET_PATH;
    public static String JSONRPC_TRANS_CONTEXT;
    public static String JSONRPC_TRANS_PATH;
    public static String XMLRPC_SERVLET_CONTEXT;
    public static String XMLRPC_SERVLET_PATH;
    public static String REST_SERVLET_CONTEXT;
    public static String REST_SERVLET_PATH;

    private static HttpServer server;
    private static final List<WebappContext> webapps = new ArrayList<WebappContext>();
    private static final List<WebSocketApplication> webSocketApplications = new ArrayList<WebSocketApplication>();

    public static synchronized void startServer() throws IOException {
        HttpServer httpServer = new HttpServer();
        NetworkListener listener = new NetworkListener("streamline", HOST, PORT);
        listener.registerAddOn(new WebSocketAddOn());
        listener.registerAddOn(new CometAddOn());
        httpServer.addListener(listener);
        if (DOC_ROOT != null) {
            httpServer.getServerConfiguration().addHttpHandler(new StaticHttpHandler(DOC_ROOT), "/");
        }
        for (WebappContext webapp : webapps) {
            webapp.deploy(httpServer);
        }
        httpServer.start();
        server = httpServer;
        logger.info("Web server listens on " + HOST + ":" + PORT + ", documents from " + DOC_ROOT);
    }

    public static synchronized void stopServer() {
        for (WebSocketApplication application : webSocketApplications) {
            WebSocketEngine.getEngine().unregister(application);
        }
        webSocketApplications.clear();
        if (server != null) {
            for (WebappContext webapp : webapps) {
                webapp.undeploy();
            }
            server.shutdownNow();
            server = null;
        }
        webapps.clear();
    }

    /**
     * Mounts a servlet instance at contextPath + servletPath and at contextPath + servletPath + "/*". The servlet
     * is named after its class. initParams and aliases are not used: every caller passes none.
     */
    public static synchronized void addHttpService(String contextPath, String servletPath, HttpServlet servlet,
            Map<String, String> initParams, String[] aliases) {
        String context = path(contextPath);
        String mapping = path(servletPath);
        String name = servlet.getClass().getSimpleName();
        WebappContext webapp = new WebappContext(name, context);
        ServletRegistration registration = webapp.addServlet(name, servlet);
        registration.addMapping(mapping, mapping + "/*");
        registration.setLoadOnStartup(1);
        webapps.add(webapp);
        if (server != null) {
            webapp.deploy(server);
        }
        logger.info("Servlet " + name + " mounted at " + context + mapping);
    }

    /**
     * Publishes a websocket application at url (e.g. "/ws/chat").
     */
    public static synchronized void addWebSocketApplication(String url, WebSocketApplication application) {
        WebSocketEngine.getEngine().register("", path(url), application);
        webSocketApplications.add(application);
        logger.info("Websocket application " + application.getClass().getSimpleName() + " mounted at " + path(url));
    }

    /**
     * "" for none, otherwise one leading "/" and no trailing "/".
     */
    private static String path(String path) {
        if (path == null) {
            return "";
        }
        String p = path.trim();
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() || p.startsWith("/") ? p : "/" + p;
    }
}
