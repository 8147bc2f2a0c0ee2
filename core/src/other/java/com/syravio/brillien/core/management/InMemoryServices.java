/*
 * Serves in place of CouchDBServices when the board is off or not yet started. Thread documents
 * and indispensable flow records are kept in two static lists for the life of the process. The
 * methods match the CouchDB ones by name and signature, but lookups are linear scans. There is one
 * presence record for this node and no peers, and each report method returns true. Records are
 * found by id through getFlowByID, so flowStarted must run before the reports for that flow have a
 * record to change.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.core.management.db.couchdbDocument.ThreadDocument;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMessage;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import static com.syravio.brillien.ignition.BrillienContext.exceptionLog;

public class InMemoryServices {

    private static List<ThreadDocument> threads = new InnerList(new ThreadDocument[0]);
    private static List<IndispensableFlow> flows = new InnerList(new IndispensableFlow[0]);

    /**
     * Created lazily by the first heartBeat, not when the class loads.
     */
    private static NodePresence presence;
    private static long lastReport;

    private static void initNodePresence() {
        presence = new NodePresence();
        presence.setServerName(BrillienContext.SERVER_NAME);
        presence.setServerVersion(BrillienContext.SERVER_VERSION);
        presence.setJmxServicePort(BrillienContext.JMX_SERVICE_PORT);
        presence.setJmxServiceOn(BrillienContext.JMX_SERVICE_ON);
        presence.setLastReport(System.currentTimeMillis());
    }

    public static ThreadDocument storeThreadDocument(BrillienMessage message) {
        ThreadDocument threadDocument = new ThreadDocument();
        threadDocument.setMessage(message);
        threadDocument.setMessageId(message.getId());
        threads.add(threadDocument);
        return threadDocument;
    }

    /**
     * Compares message ids ignoring case and returns the first match, or null.
     */
    public static ThreadDocument getThreadDocument(String messageId) {
        for (ThreadDocument thread : threads) {
            if (thread.getMessageId().equalsIgnoreCase(messageId)) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Returns true whether or not td was in the list.
     */
    public static boolean removeThreadMessage(ThreadDocument td) {
        threads.remove(td);
        return true;
    }

    /**
     * Only refreshes this node's own timestamp. Because no peers are tracked, getDelegationNode
     * returns the node's own name.
     */
    public static synchronized boolean heartBeat() {
        if (presence == null) {
            initNodePresence();
        }
        presence.setLastReport(lastReport = System.currentTimeMillis());
        return true;
    }

    /**
     * Requires both the status Suspended, ignoring case, and an exactly equal id.
     */
    public static IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID) {
        for (IndispensableFlow flow : flows) {
            if (flow.getStatus().equalsIgnoreCase("Suspended") && flow.getId().equals(flowID)) {
                return flow;
            }
        }
        return null;
    }

    /**
     * Returns true and changes nothing.
     */
    public static boolean refreshIndispensableFlow(IndispensableFlow ifd) {
        return true;
    }

    /**
     * Returns every record whose status is Started, ignoring case, with no check of start time or
     * timeout. The local list shadows the static field, hence the qualified InMemoryServices.flows
     * in the loop.
     */
    public static List<IndispensableFlow> getLostFlows() {
        List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();
        for (IndispensableFlow flow : InMemoryServices.flows) {
            if (flow.getStatus().equalsIgnoreCase("Started")) {
                flows.add(flow);
            }
        }
        return flows;
    }

    /**
     * Returns the first record with an exactly equal id, or null.
     */
    public static IndispensableFlow getFlowByID(String flowID) {
        for (IndispensableFlow flow : flows) {
            if (flow.getId().equals(flowID)) {
                return flow;
            }
        }
        return null;
    }

    /**
     * An unknown id makes getFlowByID return null, so the setter throws a NullPointerException; it
     * is logged and true is still returned. The report methods below behave the same way.
     */
    public static boolean reportChangedState(String flowID, HashMap<String, Object> state) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setFlowStateSpace(state);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportChangedState", e);
        }
        return true;
    }

    public static boolean reportFlowSuspense(String flowID, HashMap<String, Object> state) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setFlowStateSpace(state);
            ifd.setStatus("Suspended");
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowSuspense", e);
        }
        return true;
    }

    public static boolean reportFlowReactivation(String flowID) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Started");
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowReactivation", e);
        }
        return true;
    }

    public static boolean reportFlowFailure(String flowID, String message) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Failed");
            ifd.setFailureMessage(message);
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
        }
        return true;
    }

    public static boolean reportFlowTermination(String flowID) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Finished");
        } catch (Exception e) {
            exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
        }
        return true;
    }

    public static synchronized String getDelegationNode() {
        return BrillienContext.SERVER_NAME;
    }

    /**
     * Appends a new Started record even if one with this id already exists; getFlowByID then keeps
     * returning the earlier record.
     */
    public static boolean flowStarted(String flowID, String name, HashMap<String, Object> state, long timeout, BrillienMessage message) throws IOException {
        IndispensableFlow ifd = new IndispensableFlow();
        ifd.setId(flowID);
        ifd.setFlowName(name);
        ifd.setFlowStateSpace(state);
        ifd.setStatus("Started");
        ifd.setStartDate(System.currentTimeMillis());
        ifd.setTimeout(timeout);
        ifd.setActivationMessage(message);
        ifd.setStartedBy(BrillienContext.SERVER_NAME);
        ifd.setDelegatedTo(getDelegationNode());
        flows.add(ifd);
        return true;
    }
}
