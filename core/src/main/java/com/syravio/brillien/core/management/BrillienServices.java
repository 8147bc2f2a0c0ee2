/*
 * Static hub of the runtime: startServices builds the shared Liaison, the two system flows, the
 * built-in managers and the system presences. It then optionally starts JMX, the web server, an
 * external service loader and SSO, and finally sets cycle lengths on the file watcher, retriever
 * and keeper and activates them. Presence and manager lookups go through the static liaison, so
 * startServices must run before getPresenceManagerByName, getPresenceByName, the provider loaders
 * or isSystemEntity. If any startup step throws, the error is logged and a shutdown is scheduled.
 * stopServices defers the real shutdown by a tolerance delay. A static map records which publisher
 * last offered each named service, and helpers compose flow, name and job identifiers from a
 * prefix and clock values.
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
import com.syravio.brillien.core.component.server.discover.Discover;
import com.syravio.brillien.core.component.server.JMXServices;
import com.syravio.brillien.core.component.server.Keeper;
import com.syravio.brillien.core.component.server.Liaison;
import com.syravio.brillien.core.component.server.PresenceLoader;
import com.syravio.brillien.core.component.server.ReferenceRetriever;
import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.core.management.component.PresenceServices;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.reflection.Invocation;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.webserver.WebServer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.logging.Level;

import org.slf4j.LoggerFactory;

/**
 * Platform level and system wide static service methods.
 */
public class BrillienServices {

    /**
     * Default delimiter separating prefix and name of a reference.
     */
    public static String REFERENCE_DELIMETER = ":";

    /**
     * Default answer by a presence if everything goes ok.
     */
    public static final String DEFAULT_ANSWER = "Done.";
    /**
     * Default error answer for broken communications.
     */
    public static final String ERROR_ANSWER = "!ERROR!";
    /**
     * Default return for unset answers.
     */
    public static final String NULL_ANSWER = "!NULL!";

    /**
     * Value of a key denoting success in component loading i.e. function call.
     */
    public static final String COMPONENT_LOADED = "loaded";

    public static final String REPORT_NEW_ASYNC_COMMUNICATION = "NAC";
    public static final String REPORT_CLOSED_ASYNC_COMMUNICATION = "CAC";

    /**
     * Delimiter separating prefix and name of a library.
     */
    public static String LIBRARY_DELIMETER = ":";
    /**
     * Separator placed before, between and after the server name and system id in ID_PREFIX.
     */
    public static final String NAME_DELIMETER = "#";
    /**
     * Suffix that isConvenientVersion reads as "actual version at most this"; VALUE_GE on the next
     * line is read as "at least".
     */
    public static String VALUE_LE = "-";
    public static String VALUE_GE = "+";
    /**
     * Prefix for all created names or ids.
     */
    private static String ID_PREFIX = NAME_DELIMETER + BrillienContext.SERVER_NAME
            + NAME_DELIMETER + BrillienStatics.SYSTEM_ID + NAME_DELIMETER;
    /**
     * Reference to back-end presence providing
     * XMPP services.
     */
    public static Liaison liaison;
    /**
     * Default resident owner of all flows.
     */
    public static Flow SUPREME_FLOW;
    /**
     * Flow owned by SUPREME_FLOW and used as the caller when looking up system presences such as
     * the logger, file watcher, retriever and keeper.
     */
    public static Flow SERVICES_FLOW;
    /**
     * Main logging presence.
     */
    public static Logger mainLoggerPresence;
    /**
     * Flow ID counter.
     */
    private static long flowSequenceID = Long.MIN_VALUE;

    /**
     * Published services map of services published at runtime, mapped to their
     * owner i.e. entity where service presence is registered.
     */
    public static HashMap<String, String> publishedProcessors = new HashMap<String, String>();

    /**
     * Records that a publisher offers a service; a service name published again is mapped to its
     * last publisher.
     */
    public static void addPublisher(String publisherName, String serviceName) {
        publishedProcessors.put(serviceName, publisherName);
    }

    public static boolean isPublisherExists(String publisherName) {
        // Scans every mapped value, so the cost grows with the number of published services; a
        // publisher counts only while it is the latest publisher of at least one service.
        return publishedProcessors.containsValue(publisherName);
    }

    public static boolean isServiceExists(Invocation invocation) {
        // An invocation with a null or empty entity is bound to the service's last publisher
        // before the check; this changes the invocation itself, and if nobody publishes the method
        // the entity becomes null and the check returns false.
        if (invocation.getEntity() == null || invocation.getEntity().equals(""))
            invocation.setEntity(getServicePublisher(invocation.getMethod()));

        return isServiceExists(invocation.getEntity(), invocation.getMethod());
    }

    public static boolean isServiceExists(String publisherName, String serviceName) {
        // True only when the map names exactly this publisher for the service; a null publisher,
        // an unpublished service, or a publisher displaced by a later one all give false.
        return publisherName != null && publisherName.equals(publishedProcessors.get(serviceName));
    }

    /**
     * The last publisher of the service; null when none offers it.
     */
    public static String getServicePublisher(String serviceName) {
        return publishedProcessors.get(serviceName);
    }

    /**
     * Returns next flow ID; pad with preceding increasing constant, system
     * time, and nano time to prevent probable collisions.
     *
     * @return Next flow ID.
     */
    public static synchronized String nextFlowID() {
        // Prefix, counter, millis and nanos are concatenated with no separators; the counter
        // starts at Long.MIN_VALUE and grows by one per call, so the first ID is the prefix
        // followed by -9223372036854775808 and then the two clock values. synchronized keeps two
        // callers from taking the same counter value.
        return new StringBuilder().append(ID_PREFIX).append(flowSequenceID++).append(System.currentTimeMillis()).append(System.nanoTime()).toString();
    }

    /**
     * New name post fix to be appended
     *
     * @return A name suffix for entity name creation.
     */
    public static String newNamePostfix() {
        // Unlike nextFlowID this adds no counter and no millisecond time, only the prefix and
        // System.nanoTime.
        return new StringBuilder().append(ID_PREFIX).append(System.nanoTime()).toString();
    }

    /**
     * Benevolent check for version checking
     */
    public static boolean isConvenientVersion(String expectedVersion, float actualVersion) {
        // A null expectation accepts any version. Otherwise a trailing VALUE_GE means at least and
        // is checked first, a trailing VALUE_LE means at most, and no suffix demands exact float
        // equality. Example: "1.5+" accepts 2.0, "1.5-" rejects 2.0, "1.5" accepts only 1.5. A
        // non-numeric body makes Float.valueOf throw NumberFormatException.
        return expectedVersion == null || (expectedVersion.endsWith(VALUE_GE) ? actualVersion >= Float.valueOf(expectedVersion.substring(
                0, expectedVersion.length() - 1)) : (expectedVersion.endsWith(VALUE_LE) ? actualVersion <= Float
                .valueOf(expectedVersion.substring(0, expectedVersion.length() - 1)) : actualVersion == Float
                .valueOf(expectedVersion)));
    }

    /**
     * Returns next job ID; pad with system time and nano time to prevent
     * probable collisions.
     *
     * @return Next job ID.
     */
    public static String nextJobID() {
        // Unlike flow IDs, job IDs carry no server prefix and no counter, only the literal Job:
        // followed by millis and nanos.
        return new StringBuilder().append("Job:").append(System.currentTimeMillis()).append(System.nanoTime()).toString();
    }

    /**
     * Initiation of meta services
     */
    public static void initServices() {
        try {
            MetaServices.init();

        } catch (Exception e) {

            // Exceptions from MetaServices.init are logged here and not rethrown to the caller.
            BrillienContext.exceptionLog(BrillienServices.class.getSimpleName(),
                    "initServices", e);
        }
    }

    /**
     * Returns presencemanager instance of a typename.
     *
     * @param typeName Name of type
     * @param <T>      Type of presence
     * @return associatedPresencemanager
     * @throws com.syravio.brillien.kernel.BrillienException
     */
    public static <T extends Presence> PresenceManager<T, BrillienCommunication> getPresenceManagerByName(
            Presence caller, String typeName) throws BrillienException {
        // A missing argument fails fast with a BrillienException; apart from that, the caller is
        // used only in the log line.
        if (caller == null || typeName == null)
            throw new BrillienException(
                    "Not null Caller and name is mandatory!");

        BrillienContext.systemLog(Level.CONFIG, new StringBuilder().append("Request for presencemanager by name::").append(typeName)
                .append(" by caller::").append(caller).toString());

        // Delegates to the static liaison, which is assigned only inside startServices; callers in
        // this class treat a null result as an unknown type name.
        return liaison.getPresenceManagerOf(typeName);
    }

    /**
     * Returns presence instance of a type-name, obtained from the presence
     * manager of that type.
     *
     * @param typeName Name of type
     * @param <T>      Type of presence
     * @return associatedPresence
     * @throws com.syravio.brillien.kernel.BrillienException
     */
    public static <T extends Presence> T getPresenceByName(Presence caller,
                                                           String typeName) throws BrillienException {
        // Passes a null instance name on to the manager's getInstance.
        return getPresenceByName(caller, typeName, null);
    }

    /**
     * Returns presence instance of a type-name, obtained from the presence
     * manager of that type.
     *
     * @param typeName     Presence name
     * @param instanceName Name of the requested instance
     * @param <T>          Type of instance.
     * @return associatedPresence
     * @throws com.syravio.brillien.kernel.BrillienException
     */
    public static <T extends Presence> T getPresenceByName(Presence caller,
                                                           String typeName, String instanceName) throws BrillienException {
        if (caller == null || typeName == null)
            throw new BrillienException(
                    "Not null Caller and name is mandatory!");

        BrillienContext.systemLog(Level.CONFIG, new StringBuilder().append("Request for presence by name::").append(typeName)
                .append(" by caller::").append(caller).toString());

        PresenceManager<T, BrillienCommunication> manager = getPresenceManagerByName(caller,
                typeName);

        // An unknown type name turns into a BrillienException here rather than a null result.
        if (manager == null)
            throw new BrillienException("No resource found:: " + typeName);

        // Unchecked cast: a T that does not match shows up as ClassCastException where the caller
        // assigns the result, not here.
        return (T) manager.getInstance(caller, instanceName);
    }

    public static <T> T getPresence(Presence caller, String presenceName) throws BrillienException {
        // Shorthand that lets the caller choose any result type T, with the same unchecked cast as
        // getPresenceByName.
        return (T) getPresenceByName(caller, presenceName);
    }

    /**
     * Makes the SSO provider found in a deployed archive the liaison's SSO presence, registering
     * it first if it is not known yet, and hands it the SSO parameters.
     */
    public static void loadSSOPresence(Class type, String apiVersion) throws BrillienException {
        // Looked up with SERVICES_FLOW as the caller, like the other system presences.
        SubjectPresence sp = getPresence(SERVICES_FLOW, loadProviderPresence(type, apiVersion));
        liaison.setSSOPresenceName(sp.getName());
        sp.setConfiguration(BrillienContext.SSO_PARAMETERS);
    }

    public static void loadAPI_KEYPresence(Class type, String apiVersion) throws BrillienException {
        // Only the presence name is stored on the liaison; no instance is fetched and no
        // configuration is passed, unlike loadSSOPresence.
        liaison.setApyKeyPresenceName(loadProviderPresence(type, apiVersion));
    }

    private static String loadProviderPresence(Class type, String apiVersion) throws BrillienException {
        String name = PresenceServices.getPresenceName(type);
        // Reuses a presence already registered under the type's presence name, so calling a loader
        // twice does not register the type again.
        return liaison.hasPresence(name) ? name : liaison.registerPresence(type, apiVersion);
    }

    /**
     * Starts the services on references supplied at runtime constructor.
     *
     * @throws com.syravio.brillien.kernel.BrillienException
     */
    public static void startServices() throws BrillienException {

        String loggerName;
        BrillienContext.systemLog(Level.INFO, "Starting Brillien services.");

        BrillienContext.systemLog(Level.CONFIG, "Initializing thread pool with size: " + BrillienContext.THREAD_POOL_SIZE);
        // The thread pool is started before the try block, so it exists even when a later step
        // fails and stopServices has to schedule the shutdown task on it.
        ThreadServices.init(BrillienContext.THREAD_POOL_SIZE);

        try {

            Thread.currentThread().setContextClassLoader(BrillienContext.primordialClassLoader);

            // The flow board comes before any presence; if it cannot start, the exception reaches
            // the catch at the end, which schedules shutdown.
            if (!FlowBoard.timeToRelax())
                throw new BrillienException("The flow board could not be started.");
            BrillienContext.systemLog(Level.CONFIG, "Started flow board...");

            BrillienContext.systemLog(Level.CONFIG, "Initiating Liaison instance");
            liaison = new Liaison();
            // The liaison's flow ID is its own name followed by a fresh nextFlowID. It is
            // activated here, before any registerPresence call, because every later registration
            // and lookup goes through it.
            liaison.setFlowID(liaison.getName() + nextFlowID());

            // The cycle length is set before activateAll and activateCallable.
            liaison.setAspirationTimeMeasure(BrillienContext.HEARTBEAT_CYCLE_MEASURE);
            liaison.activateAll();
            liaison.activateCallable();
            BrillienContext.systemLog(Level.CONFIG, "Liaison instance is done.");


            // ============================================
            // CREATING DEFAULT System FLOWS TO GROUP SYSTEM RESIDENTS
            // ============================================
            SUPREME_FLOW = new SuperFlow(BrillienContext.SUPREME_FLOW_ID);
            SUPREME_FLOW.setName(BrillienContext.SUPREME_FLOW_ID);
            // default resident owner of all flows
            liaison.setFlow(SUPREME_FLOW);


            // SERVICES_FLOW is owned by SUPREME_FLOW, and the liaison sits under SUPREME_FLOW;
            // both flows are registered with FlowServices only after their ownership is set.
            SERVICES_FLOW = new SuperFlow(BrillienContext.SERVICES_FLOW_ID);
            SERVICES_FLOW.setName(BrillienContext.SERVICES_FLOW_ID);
            // resident owner of all services
            SERVICES_FLOW.setFlow(SUPREME_FLOW);

            FlowServices.registerFlow(SUPREME_FLOW);
            FlowServices.registerFlow(SERVICES_FLOW);


            BrillienContext.systemLog(Level.CONFIG, new StringBuilder().append("System default and resident Flow presences started::")
                            .append(BrillienContext.SUPREME_FLOW_ID).append(" ").append(BrillienContext.SERVICES_FLOW_ID).toString());


            // ============================================================
            // BUILDING IN MANAGERS WILL RESIDE NATIVELY UNDER SYSTEM FLOW
            // ============================================================
            String dataSourceManager = liaison.registerPresence(DataSourceManager.class);
            // The built-in managers are registered right after the system flows; the returned
            // reference names are used only in the log line below.
            String flowManager = liaison.registerPresence(SuperFlowManager.class);
            String unitManager = liaison.registerPresence(SuperUnitManager.class);
            String presenceManager = liaison.registerPresence(SuperPresenceManager.class);

            BrillienContext.systemLog(Level.CONFIG, new StringBuilder().append("Built in Presence Managers registered::")
                            .append(dataSourceManager).append(" ").append(flowManager).append(" ")
                            .append(unitManager).append(" ").append(presenceManager).toString()
            );


            // ============================================
            // START FLOWING FLOW CLAZZ IN SYSTEM FLOW
            // ============================================

            String flowTypeName = liaison.registerPresence(SuperFlow.class);
            BrillienContext.systemLog(Level.CONFIG, "Flow type registered::" + flowTypeName);

            // ============================================
            // LOGGING PRESENCE INITIALIZATION
            // ============================================

            BrillienContext.systemLog(Level.CONFIG, "Initializing main Logger...");

            // registerPresence returns the name the logger is looked up by; the instance is kept
            // in mainLoggerPresence so instantlyStopServices can passivate it.
            loggerName = liaison.registerPresence(Logger.class);
            mainLoggerPresence = getPresenceByName(SERVICES_FLOW, loggerName);

            BrillienContext.systemLog(Level.CONFIG, "Started logging framework with::" + BrillienContext.mainLogger);

            // ============================================
            // JMX SERVICE INITIALIZATION
            // ============================================
            if (BrillienContext.JMX_SERVICE_ON) {
                // Started only when JMX is switched on; instantlyStopServices checks the same flag
                // before stopping it.
                JMXServices.startJMXServices();
                BrillienContext.systemLog(Level.CONFIG, new StringBuilder().append("Started JMX services at:").append(BrillienContext.JMX_SERVICE_PORT).toString());
            }

            // ============================================
            // INITIALIZE SYSTEM PRESENCES: LOADER, WATCHER, KEEPER
            // ============================================

            liaison.registerPresence(PresenceLoader.class);
            // These presences are registered here and looked up by name further down, so
            // FileWatcher, ReferenceRetriever and Keeper must keep exactly those presence names
            // for the later lookups to find them.
            liaison.registerPresence(FileWatcher.class);
            liaison.registerPresence(ReferenceRetriever.class);
            liaison.registerPresence(Keeper.class);
            liaison.registerPresence(Processor.class);
            liaison.registerPresence(Discover.class);


            if (BrillienContext.WEBSERVER_ON) {
                BrillienContext.systemLog(Level.CONFIG, "Trying to start the Web server...");
                // The web server takes its logger, host, port, document root and every RPC and
                // REST path as static fields, so each must be assigned before startServer.
                WebServer.logger = LoggerFactory.getLogger(WebServer.class);

                WebServer.HOST = BrillienContext.WEBSERVER_HOSTNAME;
                WebServer.PORT = BrillienContext.WEBSERVER_PORT;
                WebServer.DOC_ROOT = BrillienContext.WEBSERVER_DOC_ROOT;
                WebServer.JSONRPC_SERVLET_CONTEXT = BrillienContext.WEBSERVER_JSONRPC_SERVLET_CONTEXT;
                WebServer.JSONRPC_SERVLET_PATH = BrillienContext.WEBSERVER_JSONRPC_SERVLET_PATH;
                WebServer.JSONRPC_TRANS_CONTEXT = BrillienContext.WEBSERVER_JSONRPC_TRAMS_CONTEXT;
                WebServer.JSONRPC_TRANS_PATH = BrillienContext.WEBSERVER_JSONRPC_TRANSPORT_PATH;
                WebServer.XMLRPC_SERVLET_CONTEXT = BrillienContext.WEBSERVER_XMLRPC_SERVLET_CONTEXT;
                WebServer.XMLRPC_SERVLET_PATH = BrillienContext.WEBSERVER_XMLRPC_SERVLET_PATH;
                WebServer.REST_SERVLET_CONTEXT = BrillienContext.WEBSERVER_REST_SERVLET_CONTEXT;
                WebServer.REST_SERVLET_PATH = BrillienContext.WEBSERVER_REST_SERVLET_PATH;
                WebServer.startServer();

                BrillienContext.systemLog(Level.CONFIG, "Web server started.");
            }


            try {

                // The service loader is located by class name at runtime. Any Throwable, a missing
                // class included, is logged and startup continues without it.
                Class serviceLoader = BrillienContext.primordialClassLoader.loadClass("com.syravio.brillien.services.ServiceLoader");
                ReflectionServices.invokeMethod("startServices", serviceLoader);

            } catch (Throwable t) {
                BrillienContext.exceptionLog(BrillienServices.class.getName(), "startServices", t);
            }


            // ============================================
            // LOAD SSO PROVIDER
            // ============================================
            if (BrillienContext.SSO_ACTIVATED) {

                BrillienContext.systemLog(Level.CONFIG, "Trying to load SSO Provider Presence..");

                // Mirrors loadSSOPresence, but registers the configured provider class on every
                // start instead of reusing an existing registration; a class that cannot be loaded
                // throws and ends up in the outer catch.
                String spReferenceName = liaison.registerPresence(BrillienContext.primordialClassLoader.loadClass(BrillienContext.SSO_PROVIDER));
                SubjectPresence sp = BrillienServices.getPresenceByName(SERVICES_FLOW, spReferenceName);

                BrillienContext.systemLog(Level.CONFIG, "SSO Presence name: " + sp.getName());

                liaison.setSSOPresenceName(sp.getName());

                BrillienContext.systemLog(Level.CONFIG, "SSO parameters: " + BrillienContext.SSO_PARAMETERS);
                sp.setConfiguration(BrillienContext.SSO_PARAMETERS);

                BrillienContext.systemLog(Level.CONFIG, "SSO activated.");
            }

            FileWatcher watcher = BrillienServices.getPresenceByName(SERVICES_FLOW,
                    "FileWatcher");
            // The watcher polls a file named activator, resolved against the process working
            // directory, at the activator cycle length; the cycle is set before activateCallable.
            watcher.setFileToWatch(new File("activator"));
            watcher.setAspirationTimeMeasure(BrillienContext.ACTIVATOR_CYCLE_MEASURE);
            watcher.activateCallable();

            // ============================================
            // RETRIEVER PRESENCE INITIALIZATION FOR CONTINUOUS REFRESH,
            // ============================================

            Presence retriever = BrillienServices.getPresenceByName(SERVICES_FLOW,
                    "ReferenceRetriever");
            // As with the watcher and the keeper, the cycle length is set before activateCallable
            // starts it.
            retriever.setAspirationTimeMeasure(BrillienContext.RETRIEVER_CYCLE_MEASURE);
            retriever.activateCallable();

            // ============================================
            // KEEPER PRESENCE INITIALIZATION FOR CONTINUOUS RETRIEVE,
            // ============================================

            Presence keeper = BrillienServices.getPresenceByName(SERVICES_FLOW, "Keeper");
            keeper.setAspirationTimeMeasure(BrillienContext.KEEPER_CYCLE_MEASURE);
            keeper.activateCallable();

            BrillienContext.systemLog(Level.INFO, "Started.");

            // Also printed to standard output, so a console start shows success independently of
            // the logging configuration.
            System.out.println("------------------------");
            System.out.println("Started.");
            System.out.println("------------------------");

        } catch (Exception e) {

            // Any Exception from the steps above is printed, logged and turned into a scheduled
            // shutdown; it is not rethrown, so the failure shows only in the output, the logs and
            // the shutdown that follows.
            e.printStackTrace();

            BrillienContext.exceptionLog(BrillienServices.class.getName(), "startServices", e);

            stopServices();
        }

    }

    /**
     * Stops all inter-machine channel and other necessary services.
     *
     * @throws com.syravio.brillien.kernel.BrillienException
     */
    public static void stopServices() throws BrillienException {
        System.out.println("Stopping services...");
        BrillienContext.systemLog(Level.CONFIG, "Stopping services...");

        TimerTask timerTask = new TimerTask() {
            public void run() {
                BrillienServices.instantlyStopServices();
            }
        };

        // Returns at once; the actual shutdown runs later through ThreadServices after the
        // BrillienContext.SHUTDOWN_TOLERANCE delay.
        ThreadServices.scheduleSingleTask(timerTask, BrillienContext.SHUTDOWN_TOLERANCE);
    }

    /**
     * Each subsystem is stopped in its own try block catching Throwable, so a failing step is
     * logged and the next one still runs. The order is web server, JMX, presences, flow board,
     * logging, and the thread pool last.
     */
    private static void instantlyStopServices() {

        try {
            BrillienContext.systemLog(Level.CONFIG, "Stopping Web srever...");

            if (BrillienContext.WEBSERVER_ON)
                WebServer.stopServer();

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        try {

            BrillienContext.systemLog(Level.CONFIG, "Stopping JMX...");

            if (BrillienContext.JMX_SERVICE_ON)
                JMXServices.stopJMXServices();

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        try {
            BrillienContext.systemLog(Level.CONFIG, "Stopping All Presences...");
            // Presences are passivated before the flow board closes and before the logger presence
            // stops.
            liaison.passivateUnitAll();

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        try {

            BrillienContext.systemLog(Level.CONFIG, "Stopping flow board...");
            FlowBoard.closeBoard();

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        try {
            BrillienContext.systemLog(Level.CONFIG, "Stopping Logging...");

            // The logger presence and the main handler are stopped only after the earlier steps,
            // so failures in those steps can still be logged.
            mainLoggerPresence.passivateAll();

            BrillienContext.mainHandler.close();

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        try {
            BrillienContext.systemLog(Level.CONFIG, "Stopping Liaison XMPP entity...");

        } catch (Throwable e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "instantlyStopServices", e);
        }

        BrillienContext.systemLog(Level.CONFIG, "Stopping Thread services...");
        // Outside any try block and last, since this method itself runs as a task scheduled
        // through ThreadServices.
        ThreadServices.stop();

    }

    public static boolean isSystemEntity(Presence caller, String sender) {
        PresenceManager manager = null;
        try {
            // A lookup that throws, for example on a null sender, is logged and counted as not a
            // system entity.
            manager = BrillienServices.getPresenceManagerByName(caller, sender);
        } catch (BrillienException e) {
            BrillienContext.exceptionLog(BrillienServices.class.getName(), "isSystemEntity", e);
        }

        // True when the liaison returns a presence manager for the sender's name.
        return manager != null;
    }

}
