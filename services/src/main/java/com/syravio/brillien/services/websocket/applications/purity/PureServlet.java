package com.syravio.brillien.services.websocket.applications.purity;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.LoaderComplyer;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.purity.PurityServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.web.HttpServices;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * PureServlet servlet class for web access to the dispatcher role.
 * <p>
 * PureServlet is a base class for implementing a servlet for accessing the
 * Dispatcher-Processor model dispatcher through a {@link BrillienMediator}.
 * </p>
 */
public class PureServlet extends PurityServlet {

    /**
     * initMediatorContext and initReferences run inside this constructor, so subclass overrides
     * run before the subclass's own field initializers.
     */
    public PureServlet() {
        super();
        initMediatorContext();
        initReferences();
    }

    /**
     * Built when the class is initialized, so it is always a plain PureServlet, not a subclass and
     * not the instance the container creates.
     */
    protected static PureServlet servletInstance = new PureServlet();

    /**
     * Singleton getter
     *
     * @return the shared servlet instance
     */
    public static PureServlet getServletInstance() {
        return servletInstance;
    }

    /**
     * Hook for context provisioning. Overridden by child classes, provisioning the context
     * for pull communication authority.
     */
    protected void initMediatorContext() {
    }

    /**
     * References feeding.
     */
    protected void initReferences() {
    }

    /**
     * Hook for context provisioning. Overridden by child classes, provisioning the context
     * for pull communication authority.
     */
    protected void setupMediatorContext(ServletConfig servletConfig) {
    }

    protected BrillienMediator mediator;

    /**
     * Create Mediator Instance lazily
     *
     * @return the connected mediator
     * @throws ServletException if the mediator cannot be created or connected
     */
    protected BrillienMediator getMediator() throws ServletException {
        // Username and password come from servlet init parameters. Without a username, both fall
        // back to fixed defaults; a username without a password leaves the password null.
        if (mediator == null) {
            String username = getServletConfig().getInitParameter("username");
            String password = getServletConfig().getInitParameter("password");
            if (username == null) {
                username = "dispatcher" + getClass().getSimpleName();
                password = "dispatcher";
            }
            try {
                if (mediator == null) {
                    setupMediatorContext(getServletConfig());
                    // The loader callback resolves a reference to its presence manager's class
                    // loader. If the lookup fails, it falls back to this class's loader.
                    mediator = BrillienContext.newMediator(username, password, new LoaderComplyer() {
                        public ClassLoader getLoader(String reference) {
                            try {
                                return BrillienServices.getPresenceManagerByName(BrillienServices.liaison, reference)
                                        .getClassLoader();
                            } catch (BrillienException e) {
                                e.printStackTrace();
                            }
                            return getClass().getClassLoader();
                        }
                    });
                    mediator.connect();
                }
            } catch (BrillienException e) {
                throw new ServletException(e.getMessage(), e);
            }
        }
        return mediator;
    }

    @Override
    public void init() throws ServletException {
        // super.init must run first so getServletConfig is available to getMediator.
        super.init();
        // Creating the mediator here makes connection failures surface as a ServletException at
        // deployment, not on the first request.
        getMediator(); //Early initialization
    }

    /**
     * Relies on init having set the mediator. Any failure while sending is only printed, never
     * rethrown.
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse resp, int errorCode, String errorMessage, Object errorValue) {
        try {
            // The HTTP status is always 400. errorCode travels only inside the JSON body.
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            BrillienCommunication comm = mediator.newErrorCommunication(errorCode, errorMessage, errorValue);
            if (logger != null) {
                logger.debug("Sending error message:" + comm);
            }
            HttpServices.sendJSONMessage(req, resp, comm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected Object call(String requestString) throws StreamLineException {
        PureCommunication comm = JsonServices.parseJSON(requestString, PureCommunication.class);
        try {
            comm.setSender(mediator.mediatorEntity());
            return mediator.sendCommunication(comm);
        } catch (BrillienException e) {
            // Keeps the error code, message and value when mapping to the servlet layer's
            // exception type.
            throw new StreamLineException(e.getErrorCode(), e.getMessage(), e.getValue());
        }
    }

    public void destroy() {
        try {
            // Disconnect failures are ignored so that BrillienContext.cleanup always runs.
            if (mediator != null) mediator.disconnect();
        } catch (BrillienException e) {
        }
        BrillienContext.cleanup();
    }
}
