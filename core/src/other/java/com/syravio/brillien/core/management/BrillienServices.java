/*
 * Boots and shuts down the server process, hands out flow, job and name ids, and looks up
 * presences by type name. startServices opens the thread pool and optional CouchDB board, then
 * builds the Liaison and the supreme and services flows. It registers the built-in presence types,
 * optionally starts JMX, the web server and SSO, and then arms the FileWatcher, ReferenceRetriever
 * and Keeper cycles. Every lookup goes through the shared static liaison, so getPresenceByName and
 * getPresenceManagerByName need startServices to have set it first. stopServices delays teardown
 * by SHUTDOWN_TOLERANCE, then stops each part in its own try block so one failing part does not
 * keep the rest running.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.component.SuperFlowManager;
import com.syravio.brillien.core.component.SuperPresenceManager;
import com.syravio.brillien.core.component.SuperUnitManager;
import com.syravio.brillien.core.component.db.DataSourceManager;
import com.syravio.brillien.core.component.io.FileWatcher;
import com.syravio.brillien.core.component.io.Logger;
import com.syravio.brillien.core.component.script.Processor;
import com.syravio.brillien.core.component.server.JMXServices;
import com.syravio.brillien.core.component.server.Keeper;
import com.syravio.brillien.core.component.server.Liaison;
import com.syravio.brillien.core.component.server.PresenceLoader;
import com.syravio.brillien.core.component.server.ReferenceRetriever;
import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.webserver.WebServer;

import java.io.File;
import java.util.HashMap;
import java.util.TimerTask;
import java.util.logging.Level;

import static com.syravio.brillien.ignition.BrillienContext.exceptionLog;
import static com.syravio.brillien.ignition.BrillienContext.systemLog;

public class BrillienServices {

    /**
     * Set once in the static block to "#", server name, "#", system id and "#", and used to start
     * every flow id and name postfix.
     */
    private static String ID_PREFIX;
    /**
     * Starts at Long.MIN_VALUE so the counter can run through the whole long range before it
     * wraps. The first flow id carries -9223372036854775808 as its counter part.
     */
    private static long flowSequenceID = Long.MIN_VALUE;
    public static String REFERENCE_DELIMETER = ":";
    public static final String DEFAULT_ANSWER = "Done.";
    public static final String ERROR_ANSWER = "!ERROR!";
    public static final String NULL_ANSWER = "!NULL!";
    public static final String COMPONENT_LOADED = "loaded";
    public static final String REPORT_NEW_ASYNC_COMMUNICATION = "NAC";
    public static final String REPORT_CLOSED_ASYNC_COMMUNICATION = "CAC";
    public static String LIBRARY_DELIMETER = ":";
    public static final String NAME_DELIMETER = "#";
    public static String VALUE_LE = "-";
    public static String VALUE_GE = "+";
    public static Liaison liaison;
    public static Flow SUPREME_FLOW;
    public static Flow SERVICES_FLOW;
    public static Logger mainLoggerPresence;
    public static HashMap<String, String> publishedProcessors = new HashMap<>();

    static {
        // Runs once when the class is loaded, so SERVER_NAME and SYSTEM_ID must already hold their
        // final values; later changes to them do not reach the prefix.
        ID_PREFIX = NAME_DELIMETER + BrillienContext.SERVER_NAME + NAME_DELIMETER + BrillienStatics.SYSTEM_ID + NAME_DELIMETER;
    }

    /**
     * Synchronized so no two threads read the same counter value. The parts are joined with no
     * separator: prefix, counter, millis, then nanos, for example prefix + "-9223372036854775808"
     * + "1700" + "42", with the numbers shortened here.
     */
    public static synchronized String nextFlowID() {
        return ID_PREFIX + (flowSequenceID++) + System.currentTimeMillis() + System.nanoTime();
    }

    /**
     * Uses only the prefix and one nanoTime reading, with no counter.
     */
    public static String newNamePostfix() {
        return ID_PREFIX + System.nanoTime();
    }

    /**
     * A null expectation accepts any version. A trailing "+" means at least and a trailing "-"
     * means at most; otherwise the floats must be exactly equal. Example: "2.0+" with 2.5 gives
     * true, "2.0-" with 2.5 gives false, and "2.5" with 2.5 gives true. A text that is not a
     * number makes Float.valueOf throw NumberFormatException.
     */
    public static boolean isConvenientVersion(String expectedVersion, float actualVersion) {
        return expectedVersion == null || ((expectedVersion.endsWith(VALUE_GE)) ? actualVersion >= Float.valueOf(expectedVersion.substring(0, expectedVersion.length() - 1))
                : (expectedVersion.endsWith(VALUE_LE)) ? actualVersion <= Float.valueOf(expectedVersion.substring(0, expectedVersion.length() - 1))
                : actualVersion == Float.valueOf(expectedVersion));
    }

    /**
     * Built only from clock readings, with no sequence counter and no server prefix.
     */
    public static String nextJobID() {
        return "Job:" + System.currentTimeMillis() + System.nanoTime();
    }

    /**
     * A failed MetaServices.init is only logged; the caller goes on as if it had succeeded.
     */
    public static void initServices() {
        try {
            MetaServices.init();
        } catch (Exception e) {
            exceptionLog(BrillienServices.class.getSimpleName(), "initServices", e);
        }
    }

    /**
     * The caller is used only for the null check and the log line; the lookup itself goes to
     * liaison by type name. It needs startServices to have assigned liaison.
     */
    public static <T extends Presence> PresenceManager<T, BrillienCommunication> getPresenceManagerByName(Presence caller, String typeName) throws BrillienException {
        if ((caller == null) || (typeName == null)) {
            throw new BrillienException("Not null Caller and name is mandatory!");
        }
        systemLog(Level.CONFIG, "Request for presencemanager by name::" + typeName + " by caller::" + caller);
        return liaison.getPresenceManagerOf(typeName);
    }

    public static <T extends Presence> T getPresenceByName(Presence caller, String typeName) throws BrillienException {
        return getPresenceByName(caller, typeName, null);
    }

    /**
     * A missing manager becomes a BrillienException here rather than a null result. The
     * two-argument overload passes a null instanceName on to getInstance.
     */
    public static <T extends Presence> T getPresenceByName(Presence caller, String typeName, String instanceName) throws BrillienException {
        if ((caller == null) || (typeName == null)) {
            throw new BrillienException("Not null Caller and name is mandatory!");
        }
        systemLog(Level.CONFIG, "Request for presence by name::" + typeName + " by caller::" + caller);
        PresenceManager<T, BrillienCommunication> presenceManager = getPresenceManagerByName(caller, typeName);
        if (presenceManager == null) {
            throw new BrillienException("No resource found:: " + typeName);
        }
        return presenceManager.getInstance(caller, instanceName);
    }

    public static void startServices() throws BrillienException {
        systemLog(Level.INFO, "Starting Brillien services.");
        systemLog(Level.CONFIG, "Initializing thread pool with size: " + BrillienContext.THREAD_POOL_SIZE);
        // The pool is created first because stopServices schedules its teardown task on it,
        // including when a later startup step fails.
        ThreadServices.init(BrillienContext.THREAD_POOL_SIZE);
        try {
            // The primordial class loader is also the one used below to load the ServiceLoader
            // class and the SSO provider class.
            Thread.currentThread().setContextClassLoader(BrillienContext.primordialClassLoader);
            // The board is opened before the Liaison exists, so it is ready before any presence is
            // registered.
            if (BrillienContext.COUCHDB_BOARD) {
                CouchDBServices.timeToRelax();
                systemLog(Level.CONFIG, "Started CouchDB services...");
            }

            systemLog(Level.CONFIG, "Initiating Liaison instance");
            liaison = new Liaison<>();
            // The Liaison's flow id joins its own name with a fresh nextFlowID value.
            liaison.setFlowID(liaison.getName() + nextFlowID());
            liaison.setAspirationTimeMeasure(BrillienContext.HEARTBEAT_CYCLE_MEASURE);
            liaison.activateAll();
            liaison.activateCallable();
            systemLog(Level.CONFIG, "Liaison instance is done.");

            // The supreme flow becomes the Liaison's flow and the parent of the services flow;
            // both are registered with FlowServices below.
            SUPREME_FLOW = new SuperFlow<>(BrillienContext.SUPREME_FLOW_ID);
            SUPREME_FLOW.setName(BrillienContext.SUPREME_FLOW_ID);
            liaison.setFlow(SUPREME_FLOW);
            SERVICES_FLOW = new SuperFlow<>(BrillienContext.SERVICES_FLOW_ID);
            SERVICES_FLOW.setName(BrillienContext.SERVICES_FLOW_ID);
            SERVICES_FLOW.setFlow(SUPREME_FLOW);

            FlowServices.registerFlow(SUPREME_FLOW);
            FlowServices.registerFlow(SERVICES_FLOW);
            systemLog(Level.CONFIG, "System default and resident Flow presences started::" + BrillienContext.SUPREME_FLOW_ID + " " + BrillienContext.SERVICES_FLOW_ID);
            // registerPresence returns the reference name under which the type can later be looked
            // up by name.
            String dataSourceManager = liaison.registerPresence(DataSourceManager.class);
            String flowManager = liaison.registerPresence(SuperFlowManager.class);
            String unitManager = liaison.registerPresence(SuperUnitManager.class);
            String presenceManager = liaison.registerPresence(SuperPresenceManager.class);
            systemLog(Level.CONFIG, "Built in Presence Managers registered::" + dataSourceManager + " " + flowManager + " " + unitManager + " " + presenceManager);

            String flow = liaison.registerPresence(SuperFlow.class);
            systemLog(Level.CONFIG, "Flow type registered::" + flow);

            systemLog(Level.CONFIG, "Initializing main Logger...");
            String logger = liaison.registerPresence(Logger.class);
            // Looks the Logger up by its registered name with SERVICES_FLOW as caller.
            // instantlyStopServices later passivates this presence.
            mainLoggerPresence = getPresenceByName(SERVICES_FLOW, logger);
            systemLog(Level.CONFIG, "Started logging framework with::" + BrillienContext.mainLogger);

            if (BrillienContext.JMX_SERVICE_ON) {
                JMXServices.startJMXServices();
                systemLog(Level.CONFIG, "Started JMX services at:" + BrillienContext.JMX_SERVICE_PORT);

            }

            // These registrations must happen before the lookups below that use the literal names
            // "FileWatcher", "ReferenceRetriever" and "Keeper".
            liaison.registerPresence(PresenceLoader.class);
            liaison.registerPresence(FileWatcher.class);
            liaison.registerPresence(ReferenceRetriever.class);
            liaison.registerPresence(Keeper.class);
            liaison.registerPresence(Processor.class);

            if (BrillienContext.WEBSERVER_ON) {
                systemLog(Level.CONFIG, "Trying to start the Web server...");
                WebServer.HOST = BrillienContext.WEBSERVER_HOSTNAME;
                WebServer.PORT = BrillienContext.WEBSERVER_PORT;
                WebServer.DOC_ROOT = BrillienContext.WEBSERVER_DOC_ROOT;
                WebServer.JSONRPC_SERVLET_CONTEXT = BrillienContext.WEBSERVER_JSONRPC_SERVLET_CONTEXT;
                WebServer.JSONRPC_SERVLET_PATH = BrillienContext.WEBSERVER_JSONRPC_SERVLET_PATH;
                WebServer.startServer();
                systemLog(Level.CONFIG, "Web server started.");
            }

            try {
                // Loaded by name through the primordial loader and started by calling its main
                // reflectively. Any Throwable, such as a missing class, is only logged and startup
                // continues.
                Class c = BrillienContext.primordialClassLoader.loadClass("com.syravio.brillien.services.ServiceLoader");
                ReflectionServices.invokeMethod("main", c, new Object[]{new String[]{}});
            } catch (Throwable t) {
                exceptionLog(BrillienServices.class.getName(), "startServices", t);
            }

            if (BrillienContext.SSO_ACTIVATED) {
                systemLog(Level.CONFIG, "Trying to load SSO Provider Presence..");
                // Unlike the ServiceLoader step, failures here are not caught locally. They reach
                // the outer catch, which schedules stopServices.
                String spReferenceName = liaison.registerPresence(BrillienContext.primordialClassLoader.loadClass(BrillienContext.SSO_PROVIDER));
                SubjectPresence sp = getPresenceByName(SERVICES_FLOW, spReferenceName);
                systemLog(Level.CONFIG, "SSO Presence name: " + sp.getName());
                liaison.setSSOPresenceName(sp.getName());
                systemLog(Level.CONFIG, "SSO parameters: " + BrillienContext.SSO_PARAMETERS);
                sp.setConfiguration(BrillienContext.SSO_PARAMETERS);
                systemLog(Level.CONFIG, "SSO activated.");
            }

            FileWatcher watcher = getPresenceByName(SERVICES_FLOW, "FileWatcher");
            // The relative path "activator" resolves against the process working directory.
            watcher.setFileToWatch(new File("activator"));
            watcher.setAspirationTimeMeasure(BrillienContext.ACTIVATOR_CYCLE_MEASURE);
            watcher.activateCallable();

            Presence retriever = getPresenceByName(SERVICES_FLOW, "ReferenceRetriever");
            retriever.setAspirationTimeMeasure(BrillienContext.RETRIEVER_CYCLE_MEASURE);
            retriever.activateCallable();

            Presence keeper = getPresenceByName(SERVICES_FLOW, "Keeper");
            keeper.setAspirationTimeMeasure(BrillienContext.KEEPER_CYCLE_MEASURE);
            keeper.activateCallable();
            systemLog(Level.INFO, "Started.");
            System.out.println("------------------------");
            System.out.println("Started.");
            System.out.println("------------------------");
        } catch (Exception ex) {
            ex.printStackTrace();
            exceptionLog(BrillienServices.class.getName(), "startServices", ex);
            stopServices();
        }
    }

    /**
     * Returns at once; the real teardown runs on the thread pool after the SHUTDOWN_TOLERANCE
     * delay.
     */
    public static void stopServices() throws BrillienException {
        System.out.println("Stopping services...");
        systemLog(Level.CONFIG, "Stopping services...");
        ThreadServices.scheduleSingleTask(new TimerTask() {
            @Override
            public void run() {
                instantlyStopServices();
            }
        }, BrillienContext.SHUTDOWN_TOLERANCE);
    }

    /**
     * Each step catches Throwable on its own so later steps still run. The thread pool is stopped
     * last because this method itself runs as a task scheduled on it.
     */
    private static void instantlyStopServices() {
        try {
            systemLog(Level.CONFIG, "Stopping Web srever...");
            if (BrillienContext.WEBSERVER_ON) {
                WebServer.stopServer();
            }
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }
        try {
            systemLog(Level.CONFIG, "Stopping JMX...");
            if (BrillienContext.JMX_SERVICE_ON) {
                JMXServices.stopJMXServices();
            }
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }
        try {
            systemLog(Level.CONFIG, "Stopping All Presences...");
            // If startup failed before liaison was assigned, the resulting exception is caught and
            // logged here.
            liaison.passivateUnitAll();
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }

        try {
            if (BrillienContext.COUCHDB_BOARD) {
                systemLog(Level.CONFIG, "Stopping CouchDB services...");
                CouchDBServices.closeCouch();
            }
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }
        try {
            systemLog(Level.CONFIG, "Stopping Logging...");
            // If startup failed before the Logger lookup, mainLoggerPresence is still null; that
            // exception is caught and logged here as well.
            mainLoggerPresence.passivateAll();
            BrillienContext.mainHandler.close();
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }

        try {
            systemLog(Level.CONFIG, "Stopping Liaison XMPP entity...");
        } catch (Throwable ex) {
            exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", ex);
        }
        systemLog(Level.CONFIG, "Stopping Thread services...");
        ThreadServices.stop();
    }

    /**
     * Treats a sender as a system entity when a presence manager exists under its name. A lookup
     * that throws, for example on a null caller or name, is logged and counts as false.
     */
    public static boolean isSystemEntity(Presence caller, String sender) {
        PresenceManager manager = null;
        try {
            manager = getPresenceManagerByName(caller, sender);
        } catch (BrillienException ex) {
            exceptionLog(BrillienServices.class.getName(), "isSystemEntity", ex);
        }
        return (manager != null);
    }
}
