/*
 * Keeps shared records in a CouchDB database: thread documents for messages, node presence
 * heartbeats and the lifecycle of indispensable flows. timeToRelax must run first. It connects,
 * can wipe and recreate the database, and loads design documents; only after that is database
 * non-null. Until then, or whenever the board is switched off in BrillienContext, each data method
 * passes its arguments unchanged to the same-named method of InMemoryServices. heartBeat refreshes
 * this node's presence and rebuilds the list of live peers. getDelegationNode samples that list
 * when flowStarted picks the node a new flow is delegated to.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.core.management.db.couchdbDocument.ThreadDocument;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.brillien.ignition.transport.BrillienMessage;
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

import static com.syravio.brillien.ignition.BrillienContext.exceptionLog;
import static com.syravio.brillien.ignition.BrillienContext.systemLog;

public class CouchDBServices {

    private static ServerImpl server;
    /**
     * Set only by timeToRelax. The null check on it in each method sends calls to InMemoryServices
     * until that startup has finished.
     */
    private static Database database;
    /**
     * Default host, replaced by BrillienContext.COUCHDB_URI when timeToRelax runs.
     */
    private static String SERVER_ADDRESS = "localhost";

    /**
     * Also serves as the design document name in every view path below, as in
     * brillien_board/node_presence.
     */
    private static String DB_NAME = "brillien_board";

    /**
     * Time of this node's latest presence write; it is assigned only in heartBeat.
     */
    private static long lastReport;
    /**
     * Peers seen alive at the last heartBeat, never including this node; getDelegationNode reads
     * it. Both methods are static synchronized, so they hold the same class lock while touching
     * this list.
     */
    private static List<NodePresence> nodes = new LinkedList<NodePresence>();

    /**
     * Returns false without connecting when the board is off. Otherwise it returns true, even if
     * the design documents fail to load.
     */
    public static boolean timeToRelax() {
        if (!BrillienContext.COUCHDB_BOARD) {
            // can't start couch API if NOT solicited
            return false;
        }

        SERVER_ADDRESS = BrillienContext.COUCHDB_URI;
        systemLog(Level.FINE, " CouchDB Server Address :::  " + SERVER_ADDRESS);
        systemLog(Level.FINE, " CouchDB Server Name :::  " + BrillienContext.SERVER_NAME);
        systemLog(Level.FINE, " CouchDB DB Name :::  " + DB_NAME);

        server = new ServerImpl(SERVER_ADDRESS);

        // Deleting before createDatabase gives a cleaning start an empty database. A failed delete
        // is only logged and startup goes on.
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
        // The handle is assigned only after creation, so calls made before this point still go to
        // the in-memory store.
        database = new Database(server, DB_NAME);
        systemLog(Level.FINE, " Updating design documents...");
        // The views queried below are defined by the design documents in
        // BrillienStatics.COUCH_DESIGN_DIR. An IOException while loading them is logged, not
        // rethrown.
        CouchDBUpdater updater = new CouchDBUpdater();
        updater.setDatabase(database);
        updater.setDesignDocumentDir(new File(BrillienStatics.COUCH_DESIGN_DIR));
        try {
            List<DesignDocument> docs = updater.updateDesignDocuments();
            Iterator<DesignDocument> iterator = docs.iterator();
            while (iterator.hasNext()) {
                DesignDocument dd = iterator.next();
            }
        } catch (IOException e) {
            exceptionLog(CouchDBServices.class.getName(), "timeToRelax", e);
        }
        return true;
    }

    /**
     * Returns true only when the board is enabled and timeToRelax has set database; it performs no
     * other action.
     */
    public static boolean closeCouch() {
        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            // can't stop couch API if NOT solicited or NOT started
            return false;
        }

        return true;
    }

    /**
     * Creates this node's presence document, stamped with the current time. heartBeat calls it
     * when the node_presence view has no row for SERVER_NAME.
     */
    private static boolean addNewNodePresence() {
        NodePresence bd = new NodePresence();
        bd.setServerName(BrillienContext.SERVER_NAME);
        bd.setServerVersion(BrillienContext.SERVER_VERSION);
        bd.setJmxServicePort(BrillienContext.JMX_SERVICE_PORT);
        bd.setJmxServiceOn(BrillienContext.JMX_SERVICE_ON);
        bd.setLastReport(System.currentTimeMillis());
        database.createOrUpdateDocument(bd);
        return true;
    }

    /**
     * Wraps the message in a ThreadDocument tagged with the message id, so getThreadDocument can
     * look it up later.
     */
    public static ThreadDocument storeThreadDocument(BrillienMessage message) {
        systemLog(Level.FINER, "storeThreadDocument:" + message.getSender() + " " + message.getRecipient(), new Object[]{message});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.storeThreadDocument(message);
        }

        ThreadDocument threadDocument = new ThreadDocument();
        threadDocument.setMessage(message);
        threadDocument.setMessageId(message.getId());
        database.createOrUpdateDocument(threadDocument);
        return threadDocument;
    }

    public static ThreadDocument getThreadDocument(String packetID) {
        systemLog(Level.FINER, "getThreadDocumentByPacketID", new Object[]{packetID});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.getThreadDocument(packetID);
        }

        // Uses the packet id as the view key and returns the value of the first row, or null when
        // no row matches.
        ViewResult<ThreadDocument> view = database.queryView(DB_NAME + "/collect_thread_documents", ThreadDocument.class, new Options().key(packetID), null);
        Iterator iterator = view.getRows().iterator();
        if (iterator.hasNext()) {
            ValueRow<ThreadDocument> vr = (ValueRow<ThreadDocument>) iterator.next();
            return vr.getValue();
        }
        return null;
    }

    /**
     * Reports true once the delete call returns.
     */
    public static boolean removeThreadMessage(ThreadDocument td) {
        systemLog(Level.FINER, "removeThreadMessage:" + td.getId(), new Object[]{td});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.removeThreadMessage(td);
        }

        database.delete(td);
        return true;
    }

    /**
     * Scans every node_presence row. This node's own row gets a fresh timestamp and is written
     * back. Any other row is kept as a live peer only if it reported within HEARTBEAT_PATIENCE
     * milliseconds. Example: with a patience of 5000, a peer last reported 3000 ms ago is kept,
     * and one 6000 ms ago is dropped.
     */
    public static synchronized boolean heartBeat() {
        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.heartBeat();
        }

        ViewResult<NodePresence> view = database.queryView(DB_NAME + "/node_presence", NodePresence.class, null, null);
        boolean found = false;
        // Clearing before the scan makes the peer list reflect only this query, so peers that went
        // quiet drop out on the next beat.
        nodes.clear();
        for (ValueRow<NodePresence> vr : view.getRows()) {
            if (vr.getValue().getServerName().equals(BrillienContext.SERVER_NAME)) {
                found = true;
                // The same timestamp goes to both the document and lastReport.
                vr.getValue().setLastReport(lastReport = System.currentTimeMillis());
                database.updateDocument(vr.getValue());
            } else if (System.currentTimeMillis() - vr.getValue().getLastReport() < BrillienContext.HEARTBEAT_PATIENCE) {
                // keep track of the other live nodes, used by getDelegationNode
                nodes.add(vr.getValue());
            }
        }

        // On the first beat after startup, or after this node's document has disappeared, the
        // presence document is created.
        if (!found) {
            addNewNodePresence();
        }

        return true;
    }

    /**
     * Returns the first row of the collect_suspended_flows view keyed by the flow id, or null.
     * FlowServices.getFlow uses it to rebuild a flow that is not in memory.
     */
    public static IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID) {
        systemLog(Level.FINER, "getSuspendedFlowStateSpaceByID", new Object[]{flowID});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.getSuspendedFlowStateSpaceByID(flowID);
        }

        ViewResult<IndispensableFlow> view = database.queryView(DB_NAME + "/collect_suspended_flows", IndispensableFlow.class, new Options().key(flowID), null);
        Iterator iterator = view.getRows().iterator();
        if (iterator.hasNext()) {
            ValueRow<IndispensableFlow> vr = (ValueRow<IndispensableFlow>) iterator.next();
            return vr.getValue();
        }
        return null;
    }

    public static boolean refreshIndispensableFlow(IndispensableFlow ifd) {
        systemLog(Level.FINER, "refreshIndispensableFlow", new Object[]{ifd.getActivationMessage()});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.refreshIndispensableFlow(ifd);
        }

        database.updateDocument(ifd);
        return true;
    }

    /**
     * Queries collect_unfinished_flows with this node's name as key and keeps the flows whose
     * start plus timeout plus FLOW_PATIENCE lies in the past. Example: a start of 1000, a timeout
     * of 5000 and a patience of 2000 make a flow lost once the clock passes 8000.
     */
    public static List<IndispensableFlow> getLostFlows() {
        List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();
        systemLog(Level.FINER, "getLostFlows");

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.getLostFlows();
        }

        ViewResult<IndispensableFlow> view = database.queryView(DB_NAME + "/collect_unfinished_flows", IndispensableFlow.class, new Options().key(BrillienContext.SERVER_NAME), null);

        for (ValueRow<IndispensableFlow> vr : view.getRows()) {
            IndispensableFlow idf = vr.getValue();
            if ((idf.getStartDate() + idf.getTimeout() + BrillienContext.FLOW_PATIENCE) < System.currentTimeMillis()) {
                flows.add(vr.getValue());
            }
        }
        return flows;
    }

    public static boolean reportChangedState(String flowID, HashMap<String, Object> state) {
        systemLog(Level.FINER, "reportChangedState", new Object[]{flowID, state});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.reportChangedState(flowID, state);
        }

        // Any exception, including one for an unknown flowID, is logged and false is returned.
        // The same holds for the report methods below.
        try {
            // The flow id serves as the document id, because flowStarted sets the record's id to
            // it.
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setFlowStateSpace(state);
            database.updateDocument(ifd);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportChangedState", e);
            return false;
        }
        return true;
    }

    /**
     * Stores the latest state space and marks the flow Suspended. That is the status the in-memory
     * suspended lookup matches.
     */
    public static boolean reportFlowSuspense(String flowID, HashMap<String, Object> state) {
        systemLog(Level.FINER, "reportFlowSuspense", new Object[]{flowID, state});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.reportFlowSuspense(flowID, state);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setFlowStateSpace(state);
            ifd.setStatus("Suspended");
            database.updateDocument(ifd);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowSuspense", e);
            return false;
        }
        return true;
    }

    /**
     * Sets the status back to Started and leaves the state space untouched.
     */
    public static boolean reportFlowReactivation(String flowID) {
        systemLog(Level.FINER, "reportFlowReactivation", new Object[]{flowID});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.reportFlowReactivation(flowID);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Started");
            database.updateDocument(ifd);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowReactivation", e);
            return false;
        }
        return true;
    }

    /**
     * Marks the flow Failed and stores the given message on the record.
     */
    public static boolean reportFlowFailure(String flowID, String message) {
        systemLog(Level.FINER, "reportFlowFailure", new Object[]{flowID, message});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.reportFlowFailure(flowID, message);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Failed");
            ifd.setFailureMessage(message);
            database.updateDocument(ifd);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }
        return true;
    }

    /**
     * Marks the flow Finished. The record is updated, not deleted.
     */
    public static boolean reportFlowTermination(String flowID) {
        systemLog(Level.FINER, "reportFlowTermination", new Object[]{flowID});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.reportFlowTermination(flowID);
        }

        try {
            IndispensableFlow ifd = database.getDocument(IndispensableFlow.class, flowID);
            ifd.setStatus("Finished");
            database.updateDocument(ifd);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }
        return true;
    }

    /**
     * Picks a random live peer from the last heartBeat, or this node's own name when no peer is
     * known. Example: with three peers and nextDouble returning 0.7, 0.7 * 3 = 2.1 truncates to
     * index 2. This method never hands off to InMemoryServices.
     */
    public static synchronized String getDelegationNode() {
        if (nodes.size() == 0) {
            return BrillienContext.SERVER_NAME;
        }
        return nodes.get((int) (MathServices.random.nextDouble() * nodes.size())).getServerName();
    }

    /**
     * Creates a record whose document id is the flow id, so the report methods can read it back
     * with getDocument. Its startDate and timeout later feed the deadline check in getLostFlows.
     */
    public static boolean flowStarted(String flowID, String name, HashMap<String, Object> state, long timeout, BrillienMessage message) throws IOException {
        systemLog(Level.FINER, "flowStarted", new Object[]{flowID, name, state, timeout});

        if (!BrillienContext.COUCHDB_BOARD || database == null) {
            return InMemoryServices.flowStarted(flowID, name, state, timeout, message);
        }

        IndispensableFlow ifd = new IndispensableFlow();
        ifd.setId(flowID);
        ifd.setFlowName(name);
        ifd.setFlowStateSpace(state);
        ifd.setStatus("Started");
        ifd.setStartDate(System.currentTimeMillis());
        ifd.setTimeout(timeout);
        ifd.setActivationMessage(message);
        ifd.setStartedBy(BrillienContext.SERVER_NAME);
        // The target comes from the peers known at the last heartBeat; when there are none, it is
        // this node.
        ifd.setDelegatedTo(getDelegationNode());
        database.createDocument(ifd);
        return true;
    }
}
