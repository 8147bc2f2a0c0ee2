/*
 * Keeps a record of indispensable flows and of live cluster nodes in a CouchDB database. Whenever
 * the mission control board is off or no database has been opened, the flow and heartbeat methods
 * hand the call to the in-memory MessageControlCenter instead. timeToRelax must run first, because
 * it builds the server, creates the database and sets the database field that all other methods
 * test. heartBeat refreshes this node's presence document and rebuilds the shared nodes list from
 * the other recently seen nodes; flowStarted then asks getDelegationNode to pick one of them. Each
 * report method reads a flow document by ID, changes its status or state space, and writes it
 * back.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.streamline.services.MathServices;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.jcouchdb.db.Database;
import org.jcouchdb.db.Options;
import org.jcouchdb.db.ServerImpl;
import org.jcouchdb.document.DesignDocument;
import org.jcouchdb.document.ValueRow;
import org.jcouchdb.document.ViewResult;
import org.jcouchdb.util.CouchDBUpdater;

import static com.syravio.brillien.ignition.BrillienContext.systemLog;

public class CouchDBServices {

    /**
     * Set once by timeToRelax and then used to create or delete the database.
     */
    private static ServerImpl server;
    /**
     * Stays null until timeToRelax runs with the board on; every flow and heartbeat method treats
     * null as "use MessageControlCenter".
     */
    private static Database database;
    private static String SERVER_ADDRESS = "localhost";
    private static String DB_NAME = "brillien_board";
    /**
     * Time in milliseconds at which heartBeat last wrote this node's own presence document.
     */
    private static long lastReport;

    /**
     * Other nodes whose last report was within HEARTBEAT_PATIENCE at the latest heartBeat.
     * heartBeat and getDelegationNode are both synchronized on the class, so a pick never sees a
     * half-rebuilt list.
     */
    private static List<NodePresence> nodes = new LinkedList<NodePresence>();

    /**
     * Returns false and opens nothing when the board is off. Otherwise it returns true, even when
     * loading the design documents failed.
     */
    public static boolean timeToRelax() {
        if (!BrillienContext.MISSION_CONTROL_BOARD) {
            return false;
        }

        // The configured host replaces the localhost default before the server object is built.
        SERVER_ADDRESS = BrillienContext.COUCHDB_HOST;

        systemLog(Level.FINE, " CouchDB Server Address :::  " + SERVER_ADDRESS);

        systemLog(Level.FINE, " CouchDB Server Name :::  " + BrillienContext.SERVER_NAME);

        systemLog(Level.FINE, " CouchDB DB Name :::  " + DB_NAME);

        server = new ServerImpl(SERVER_ADDRESS);
        // Any exception from the delete is only logged, so creation below still runs.
        if (BrillienContext.CLEAN_AT_STARTUP) {
            systemLog(Level.FINE, " Cleaning CouchDB...");
            try {
                server.deleteDatabase(DB_NAME);
            } catch (Exception e) {
                systemLog(Level.FINE, " Unsuccessful DB cleaning...");
            }
        }

        systemLog(Level.FINE, " Creating Database:" + DB_NAME);
        server.createDatabase(DB_NAME);

        database = new Database(server, DB_NAME);

        // Updating design documents
        systemLog(Level.FINE, " Updating design documents...");
        // The design documents are loaded from the COUCH_DESIGN_DIR folder into this database. The
        // views queried later under DB_NAME + "/..." are looked up in that database.
        CouchDBUpdater updater = new CouchDBUpdater();
        updater.setDatabase(database);
        updater.setDesignDocumentDir(new File(BrillienStatics.COUCH_DESIGN_DIR));
        try {
            List<DesignDocument> docs = updater.updateDesignDocuments();
            for (DesignDocument dd : docs) {
            }
        } catch (IOException e) {
            // A read failure is logged only; the database stays usable but may lack views.
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "timeToRelax", e);
        }

        return true;
    }

    /**
     * Only reports whether CouchDB is in use: false when the board is off or timeToRelax never
     * opened the database. Nothing is closed.
     */
    public static boolean closeCouch() {
        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return false;
        }

        return true;
    }

    /**
     * Stores a fresh presence document for this node, built from context values. heartBeat calls
     * it when the view holds no row with this server's name.
     */
    private static boolean addNewNodePresence() {
        NodePresence nodePresence = new NodePresence();
        nodePresence.setServerName(BrillienContext.SERVER_NAME);
        nodePresence.setServerVersion(BrillienContext.SERVER_VERSION);
        nodePresence.setJmxServicePort(BrillienContext.JMX_SERVICE_PORT);
        nodePresence.setJmxServiceOn(BrillienContext.JMX_SERVICE_ON);
        nodePresence.setLastReport(System.currentTimeMillis());

        database.createOrUpdateDocument(nodePresence);

        return true;
    }

    /**
     * Scans every row of the node_presence view. The row with this server's name gets its last
     * report set to now and is written back. Any other row joins nodes only if it reported
     * recently: with HEARTBEAT_PATIENCE 30000, a node last seen 10 s ago is kept and one seen 45 s
     * ago is left out. Its document stays in the database.
     */
    synchronized public static boolean heartBeat() {
        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.heartBeat();
        }

        ViewResult<NodePresence> view = database.queryView(DB_NAME + "/node_presence",
                NodePresence.class, null, null);

        boolean found = false;

        // Cleared first so that nodes holds only what this query found; nodes gone silent
        // disappear at the next beat.
        nodes.clear();

        for (ValueRow<NodePresence> vr : view.getRows()) {
            if (vr.getValue().getServerName().equals(BrillienContext.SERVER_NAME)) {
                found = true;
                // The same timestamp goes both to the document and to lastReport.
                vr.getValue().setLastReport(lastReport = System.currentTimeMillis());
                database.updateDocument(vr.getValue());
            } else if (System.currentTimeMillis() - vr.getValue().getLastReport() < BrillienContext.HEARTBEAT_PATIENCE) {
                nodes.add(vr.getValue());
            }
        }

        // The first beat after startup, or after a cleaning, finds no own row and creates one.
        if (!found) {
            addNewNodePresence();
        }

        return true;
    }

    /**
     * Queries collect_suspended_flows with flowID as key and returns the first row's value, or
     * null when no row matches.
     */
    public static IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID) {
        systemLog(Level.FINEST, "getSuspendedFlowStateSpaceByID", flowID);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.getSuspendedFlowStateSpaceByID(flowID);
        }

        ViewResult<IndispensableFlow> view = database.queryView(DB_NAME + "/collect_suspended_flows",
                IndispensableFlow.class, new Options().key(flowID), null);

        // The loop returns on its first pass, so it yields only the first row.
        for (final Iterator iterator = view.getRows().iterator(); iterator.hasNext();) {
            ValueRow<IndispensableFlow> vr = (ValueRow<IndispensableFlow>) iterator.next();

            return vr.getValue();
        }

        return null;
    }

    /**
     * Writes the given document back as it is. ifd must not be null, since it is read for the log
     * line first; update errors are not caught here.
     */
    public static boolean refreshIndispensableFlow(IndispensableFlow ifd) {
        systemLog(Level.FINEST, "refreshIndispensableFlow", ifd.getActivationMessage());

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.refreshIndispensableFlow(ifd);
        }

        database.updateDocument(ifd);

        return true;
    }

    /**
     * Queries collect_unfinished_flows keyed by this server's name. A flow counts as lost once
     * startDate + timeout + FLOW_PATIENCE lies in the past: with start 1,000,000, timeout 60,000
     * and patience 30,000, it is lost when the clock passes 1,090,000.
     */
    public static List<IndispensableFlow> getLostFlows() {
        List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();

        systemLog(Level.FINEST, "getLostFlows");

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.getLostFlows();
        }

        ViewResult<IndispensableFlow> view = database.queryView(DB_NAME + "/collect_unfinished_flows",
                IndispensableFlow.class, new Options().key(BrillienContext.SERVER_NAME), null);

        for (ValueRow<IndispensableFlow> vr : view.getRows()) {
            IndispensableFlow idf = vr.getValue();

            if (idf.getStartDate() + idf.getTimeout() + BrillienContext.FLOW_PATIENCE < System.currentTimeMillis()) {
                flows.add(vr.getValue());
            }
        }

        return flows;
    }

    /**
     * This reads, modifies and writes the document by flow ID. Any failure, such as a missing
     * document or a failed update, is logged, and false is returned. The report methods below
     * follow the same pattern.
     */
    public static boolean reportChangedState(String flowID, HashMap<String, Object> state) {
        systemLog(Level.FINEST, "reportChangedState", flowID, state);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.reportChangedState(flowID, state);
        }

        try {
            // The stored state space is replaced with the given map as a whole.
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setFlowStateSpace(state);

            database.updateDocument(ifd);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportChangedState", e);
            return false;
        }

        return true;
    }

    /**
     * Like reportChangedState, but the status is also set to Suspended, so that
     * getSuspendedFlowStateSpaceByID can later find the record.
     */
    public static boolean reportFlowSuspense(String flowID, HashMap<String, Object> state) {
        systemLog(Level.FINEST, "reportFlowSuspense", flowID, state);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.reportFlowSuspense(flowID, state);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setFlowStateSpace(state);
            ifd.setStatus("Suspended");

            database.updateDocument(ifd);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowSuspense", e);
            return false;
        }

        return true;
    }

    /**
     * Sets the status back to Started and keeps the stored state space.
     */
    public static boolean reportFlowReactivation(String flowID) {
        systemLog(Level.FINEST, "reportFlowReactivation", flowID);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.reportFlowReactivation(flowID);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Started");

            database.updateDocument(ifd);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowReactivation", e);
            return false;
        }

        return true;
    }

    /**
     * Marks the document Failed and keeps the message for later inspection.
     */
    public static boolean reportFlowFailure(String flowID, String message) {
        systemLog(Level.FINEST, "reportFlowFailure", flowID, message);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.reportFlowFailure(flowID, message);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Failed");
            ifd.setFailureMessage(message);

            database.updateDocument(ifd);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }

        return true;
    }

    /**
     * Marks the document Finished and leaves its state space in place.
     */
    public static boolean reportFlowTermination(String flowID) {
        systemLog(Level.FINEST, "reportFlowTermination", flowID);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.reportFlowTermination(flowID);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Finished");

            database.updateDocument(ifd);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }

        return true;
    }

    /**
     * With no live nodes known, which is the case before the first heartBeat, the flow stays on
     * this server. Otherwise the random draw is scaled by the list size and truncated: with 3
     * nodes, a draw of 0.7 gives 2.1, so index 2 is picked.
     */
    synchronized public static String getDelegationNode() {
        if (nodes.size() == 0) {
            return BrillienContext.SERVER_NAME;
        }

        // picks a random live node
        return nodes.get((int) (MathServices.random.nextDouble() * nodes.size())).getServerName();
    }

    /**
     * Creates a new document with flowID as its ID, status Started and start time now. delegatedTo
     * is chosen from the nodes found at the latest heartBeat.
     */
    public static boolean flowStarted(String flowID, String name, HashMap<String, Object> state, long timeout, BrillienCommunication message) throws IOException {
        systemLog(Level.FINEST, "flowStarted", flowID, name, state, timeout);

        if (!BrillienContext.MISSION_CONTROL_BOARD || database == null) {
            return MessageControlCenter.flowStarted(flowID, name, state, timeout, message);
        }

        final IndispensableFlow ifd = new IndispensableFlow();

        ifd.setId(flowID);
        ifd.setFlowName(name);
        ifd.setFlowStateSpace(state);
        ifd.setStatus("Started");
        ifd.setStartDate(System.currentTimeMillis());
        ifd.setTimeout(timeout);
        ifd.setActivationMessage(message);
        ifd.setStartedBy(BrillienContext.SERVER_NAME);
        ifd.setDelegatedTo(getDelegationNode());

        database.createDocument(ifd);

        return true;
    }
}
