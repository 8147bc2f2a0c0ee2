/*
 * Holds the node-wide settings as public static fields with working defaults, and at class
 * initialization sets up the shared "brillien" logger and the primordial PresenceClassLoader. It
 * also builds mediators on the in-JVM MQ transport. loadSettings overwrites fields by reflection:
 * it matches each property key to a field name, parses the text by the field's type through
 * toFieldValue, and then reapplies DEFAULT_LEVEL to the console handler. It must therefore run
 * before anything reads the settings. main chains loadSettings with BrillienServices.initServices
 * and startServices, both loaded by name through the primordial loader.
 */
package com.syravio.brillien.ignition;

import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.LoaderComplyer;
import com.syravio.brillien.ignition.transport.mq.MqMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.json.JsonServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The settings of the node, its logging, its class loader and its mediators. Every setting is a
 * public static field with a default that works without a settings file (client programs and the
 * Maven plugin use it that way); loadSettings replaces them from a properties file whose keys are
 * the field names.
 */
public class BrillienContext {

    public static String SERVER_NAME = "brillien";
    public static String SERVER_VERSION = "1.0";
    public static int THREAD_POOL_SIZE = 20;
    public static String SUPREME_FLOW_ID = "SupremeFlow";
    public static String SERVICES_FLOW_ID = "ServicesFlow";

    public static long HEARTBEAT_CYCLE_MEASURE = 10000;
    public static long ACTIVATOR_CYCLE_MEASURE = 2000;
    public static long RETRIEVER_CYCLE_MEASURE = 60000;
    public static long KEEPER_CYCLE_MEASURE = 60000;
    public static long SHUTDOWN_TOLERANCE = 2000;
    public static long HEARTBEAT_PATIENCE = 30000;
    public static long FLOW_PATIENCE = 60000;

    public static boolean MISSION_CONTROL_BOARD = false;
    public static String COUCHDB_HOST = "localhost";
    public static int COUCHDB_PORT = 5984;
    public static String COUCHDB_DBNAME = "brillien_board";
    public static String MONGODB_HOST = "localhost";
    public static boolean CLEAN_AT_STARTUP = false;

    public static boolean JMX_SERVICE_ON = false;
    public static int JMX_SERVICE_PORT = 1099;

    public static boolean WEBSERVER_ON = false;
    public static String WEBSERVER_HOSTNAME = "localhost";
    public static int WEBSERVER_PORT = 8080;
    public static String WEBSERVER_DOC_ROOT = "www";
    public static String WEBSERVER_JSONRPC_SERVLET_CONTEXT = "";
    public static String WEBSERVER_JSONRPC_SERVLET_PATH = "/jsonrpc";
    public static String WEBSERVER_JSONRPC_TRAMS_CONTEXT = "";
    public static String WEBSERVER_JSONRPC_TRANSPORT_PATH = "/transport";
    public static String WEBSERVER_XMLRPC_SERVLET_CONTEXT = "";
    public static String WEBSERVER_XMLRPC_SERVLET_PATH = "/xmlrpc";
    public static String WEBSERVER_REST_SERVLET_CONTEXT = "";
    public static String WEBSERVER_REST_SERVLET_PATH = "/rest";
    public static boolean WEBSERVER_WEBSOCKET_ON = false;
    public static String WEBSERVER_WEBSOCKET_CONTEXT = "/ws";

    public static boolean SSO_ACTIVATED = false;
    public static String SSO_PROVIDER = null;
    /**
     * Filled from a settings value written as a JSON object, which toFieldValue parses into a
     * HashMap.
     */
    public static HashMap<String, String> SSO_PARAMETERS = new HashMap<>();
    public static String API_KEY_PROVIDER = "";
    public static String COMPONENT_PUBLISHING_RECIPIENT = null;
    public static String COMPONENT_PUBLISHING_RECIPIENT_APIVERSION = null;

    public static long COMMUNICATION_REPLY_TIMEOUT = 30000;
    public static int RECONNECTION_ATTEMPT = 3;
    public static long RECONNECTION_TIMEOUT = 5000;
    public static long INJECTION_RETRY_COUNT = 10;
    public static long INJECTION_RETRY_INTERVAL = 1000;
    public static int MAX_IDLE_PRESENCE_COUNT = 10;
    public static int INITIAL_PRESENCE_COUNT = 1;

    /**
     * Applies only to the console handler, since the logger itself stays at ALL; changing this
     * field alone has no effect until loadSettings reapplies it.
     */
    public static Level DEFAULT_LEVEL = Level.INFO;
    public static boolean DEFAULT_AUTOCOMMIT = true;
    public static int DEFAULT_ISOLATION = Connection.TRANSACTION_READ_COMMITTED;
    public static boolean API_CACHING = false;
    public static int LOGVIEWER_RECORD_CACHE = 1000;
    /**
     * When true, exceptionLog logs at SEVERE with the message; when false, it uses
     * Logger.throwing, which logs at FINER and so stays below the default console level.
     */
    public static boolean exceptionsMustBeSeen = true;

    public static Logger mainLogger;
    public static Handler mainHandler;
    /**
     * Its parent is the loader of this class; main loads the services class through it.
     */
    public static PresenceClassLoader primordialClassLoader = new PresenceClassLoader(BrillienContext.class.getClassLoader());

    static {
        mainLogger = Logger.getLogger("brillien");
        // Records go only to the handlers added here and are not passed on to the root logger's
        // console as well, so nothing is printed twice.
        mainLogger.setUseParentHandlers(false);
        // every record reaches the handlers, each at its own level: the console at DEFAULT_LEVEL,
        // a live-log catcher at the level it asks for
        mainLogger.setLevel(Level.ALL);
        mainHandler = new ConsoleHandler();
        // This runs during class initialization, after the field initializers above, so it applies
        // the declared default INFO.
        mainHandler.setLevel(DEFAULT_LEVEL);
        mainLogger.addHandler(mainHandler);
    }

    /**
     * Starts the server: loads the settings file (first argument, default "brillien.properties"),
     * then runs BrillienServices.initServices() and startServices(), reached by name.
     */
    public static void main(String[] args) throws Exception {
        // A missing settings file, even the default one, ends main with IllegalArgumentException,
        // and the services are never started.
        loadSettings(args.length > 0 ? args[0] : "brillien.properties");
        // Both methods are reached by reflection as static methods without arguments.
        Class<?> services = primordialClassLoader.loadClass("com.syravio.brillien.core.management.BrillienServices");
        services.getMethod("initServices").invoke(null);
        services.getMethod("startServices").invoke(null);
    }

    /**
     * Reads a properties file (a file path, else a class path resource) whose keys name static
     * fields of this class, and sets each field from its value.
     */
    public static void loadSettings(String fileName) {
        Properties settings = new Properties();
        // A path that exists on disk wins; otherwise the same name is looked up as a class path
        // resource, which yields null when it is absent.
        try (InputStream in = new File(fileName).exists() ? new FileInputStream(fileName)
                : BrillienContext.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                throw new IllegalArgumentException("Settings file not found: " + fileName);
            }
            settings.load(in);
            // Properties keeps only the last value of a key repeated in the file, and
            // stringPropertyNames gives no particular order for the assignments.
            for (String key : settings.stringPropertyNames()) {
                // Properties.load drops leading whitespace but keeps trailing spaces, which would
                // make number parsing fail without this trim.
                String value = settings.getProperty(key).trim();
                // getField finds only public fields, so an unknown or misspelled key throws
                // NoSuchFieldException, which is wrapped below and stops loading; fields assigned
                // before it keep their new values.
                Field field = BrillienContext.class.getField(key);
                field.set(null, toFieldValue(field.getType(), value));
            }
        } catch (IllegalArgumentException e) {
            // Rethrown as is so the not-found message is not wrapped a second time; a
            // NumberFormatException is also an IllegalArgumentException, so a bad number passes
            // through here too, without the file name.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot load settings from " + fileName + ": " + e.getMessage(), e);
        }
        // Applied after the loop because the file may have just replaced DEFAULT_LEVEL, while the
        // handler still holds the value from the static block.
        mainHandler.setLevel(DEFAULT_LEVEL);
    }

    /**
     * Parses text by the target field's type, and any other type, String included, gets the text
     * itself. For example, "20" for THREAD_POOL_SIZE becomes Integer 20, and "FINE" for
     * DEFAULT_LEVEL becomes Level.FINE. For a boolean, any text but "true" (ignoring case) gives
     * false.
     */
    protected static Object toFieldValue(Class<?> type, String value) throws Exception {
        if (type == int.class) return Integer.parseInt(value);
        if (type == long.class) return Long.parseLong(value);
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == float.class) return Float.parseFloat(value);
        if (type == double.class) return Double.parseDouble(value);
        if (type == Level.class) return Level.parse(value);
        if (type == HashMap.class) return JsonServices.parseJSON(value, HashMap.class);
        return value;
    }

    /**
     * Passes params for {0}-style placeholders; systemLog and basicLog do the same thing.
     */
    public static void systemLog(Level level, String message, Object... params) {
        mainLogger.log(level, message, params);
    }

    public static void basicLog(Level level, String message, Object... params) {
        mainLogger.log(level, message, params);
    }

    public static void exceptionLog(String sourceClass, String sourceMethod, Throwable thrown) {
        // Falls back to standard error when no logger is set.
        if (mainLogger != null) {
            if (exceptionsMustBeSeen) {
                // SEVERE passes the console handler at every DEFAULT_LEVEL except OFF, so the
                // exception is shown.
                mainLogger.logp(Level.SEVERE, sourceClass, sourceMethod, thrown.getMessage(), thrown);
            } else {
                mainLogger.throwing(sourceClass, sourceMethod, thrown);
            }
        } else {
            thrown.printStackTrace();
        }
    }

    /**
     * A new mediator of the node's own transport (in-JVM MQ), not yet connected.
     */
    public static BrillienMediator newMediator(String username, String password) throws BrillienException {
        return new MqMediator(username, password);
    }

    /**
     * Works like the two-argument form, then attaches the LoaderComplyer; the mediator is returned
     * still not connected.
     */
    public static BrillienMediator newMediator(String username, String password, LoaderComplyer loaderComplyer) throws BrillienException {
        BrillienMediator mediator = newMediator(username, password);
        mediator.setLoaderComplyer(loaderComplyer);
        return mediator;
    }

    /**
     * Releases what the context holds for a mediator user; the in-JVM transport holds nothing, so
     * only the log output is flushed.
     */
    public static void cleanup() {
        // The guard lets cleanup run even if the handler was never set.
        if (mainHandler != null) {
            mainHandler.flush();
        }
    }
}
