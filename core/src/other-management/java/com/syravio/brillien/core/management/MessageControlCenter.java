/*
 * Keeps in process memory the same flow records and node presence that CouchDBServices keeps in
 * CouchDB, and serves its calls when the board is off or no database is open. The records live
 * only as long as the process. It also tracks sub-communications. registerSubThread links an
 * initiated communication to its source in a forward map of queues and in a reverse map.
 * deregisterSubThread finds the source when an answer arrives and returns it once all its
 * initiated communications are answered. terminateSubThread drops a source together with its
 * links.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.db.couchdbDocument.NodePresence;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageControlCenter {

    /**
     * Maps each source communication to the initiated communications that are still unanswered.
     */
    private static ConcurrentHashMap<BrillienCommunication, ConcurrentLinkedQueue<BrillienCommunication>> threads = new ConcurrentHashMap<BrillienCommunication, ConcurrentLinkedQueue<BrillienCommunication>>();
    /**
     * Maps each initiated communication back to its source. Its keys match the contents of the
     * queues in threads.
     */
    private static ConcurrentHashMap<BrillienCommunication, BrillienCommunication> reverse = new ConcurrentHashMap<BrillienCommunication, BrillienCommunication>();

    /**
     * Every record made by flowStarted. Nothing in this class removes one; only its status and
     * state change.
     */
    private static ConcurrentLinkedQueue<IndispensableFlow> flows = new ConcurrentLinkedQueue<IndispensableFlow>();

    /**
     * Created on the first heartBeat and then updated in place.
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

    /**
     * A null source is ignored. The containsKey check followed by putIfAbsent makes racing callers
     * share one queue. An initiated communication already queued for this source is not added
     * twice. Both maps are printed to standard output on every call.
     */
    public static void registerSubThread(BrillienCommunication sourceCommunication, BrillienCommunication initiatedCommunication) {
        if (sourceCommunication == null) {
            return;
        }

        if (!threads.containsKey(sourceCommunication)) {
            threads.putIfAbsent(sourceCommunication, new ConcurrentLinkedQueue<BrillienCommunication>());
        }

        if (!threads.get(sourceCommunication).contains(initiatedCommunication)) {
            reverse.put(initiatedCommunication, sourceCommunication);
            threads.get(sourceCommunication).add(initiatedCommunication);
        }

        System.out.println("-------------------------------------------------------------");
        System.out.println(threads);
        System.out.println(reverse);
        System.out.println("-------------------------------------------------------------");
    }

    /**
     * Returns the source only when it is known and all its initiated communications are answered;
     * an unknown source gives null.
     */
    public static BrillienCommunication examineSubThread(BrillienCommunication sourceCommunication) {
        return (threads.containsKey(sourceCommunication) && threads.get(sourceCommunication).isEmpty()) ? sourceCommunication : null;
    }

    /**
     * Looks for the first initiated communication that message answers and removes its link. The
     * source is returned only when that was its last outstanding answer. Example: if S initiated A
     * and B, the answer to A gives null and the answer to B gives S. The emptied queue stays in
     * threads, so examineSubThread then reports S.
     */
    public static BrillienCommunication deregisterSubThread(BrillienCommunication message) {
        BrillienCommunication sourceCommunication = null,
                initiatedCommunication = null;

        try {
            for (BrillienCommunication msg : reverse.keySet()) {
                if (message.isAnswerTo(msg)) {
                    sourceCommunication = reverse.get(msg);
                    initiatedCommunication = msg;
                    break;
                }
            }

            if (sourceCommunication != null) {
                ConcurrentLinkedQueue<BrillienCommunication> queue = threads.get(sourceCommunication);
                reverse.remove(initiatedCommunication);
                queue.remove(initiatedCommunication);

                if (queue.isEmpty()) {
                    return sourceCommunication;
                }
            }

            return null;
        } finally {
            System.out.println("-------------------------------------------------------------");
            System.out.println(threads);
            System.out.println(reverse);
            System.out.println("-------------------------------------------------------------");
        }
    }

    /**
     * An unknown source leaves both maps unchanged.
     */
    public static void terminateSubThread(BrillienCommunication sourceCommunication) {
        if (sourceCommunication == null) {
            return;
        }

        // the answers still outstanding are no longer traced back to the source
        ConcurrentLinkedQueue<BrillienCommunication> queue = threads.remove(sourceCommunication);
        if (queue != null) {
            reverse.keySet().removeAll(queue);
        }
    }

    /**
     * Always returns true; only the in-memory presence is refreshed.
     */
    synchronized public static boolean heartBeat() {
        if (presence == null) {
            initNodePresence();
        }

        presence.setLastReport(lastReport = System.currentTimeMillis());

        return true;
    }

    /**
     * Only records whose status is Suspended, compared without regard to case, can match.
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
     * Does nothing and returns true.
     */
    public static boolean refreshIndispensableFlow(IndispensableFlow ifd) {
        return true;
    }

    /**
     * A Started record delegated to this node counts as lost once its deadline plus FLOW_PATIENCE
     * has passed, as on CouchDB.
     */
    public static List<IndispensableFlow> getLostFlows() {
        // The local list hides the field, so the field is named through the class below.
        List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();

        for (IndispensableFlow flow : MessageControlCenter.flows) {
            if (flow.getStatus().equalsIgnoreCase("Started") && BrillienContext.SERVER_NAME.equals(flow.getDelegatedTo())
                    && flow.getStartDate() + flow.getTimeout() + BrillienContext.FLOW_PATIENCE < System.currentTimeMillis()) {
                flows.add(flow);
            }
        }

        return flows;
    }

    /**
     * Matches regardless of status and returns null when no record has this ID.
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
     * For an unknown ID, the null record's exception is caught and logged, and false is
     * returned. The report methods below behave the same way.
     */
    public static boolean reportChangedState(String flowID, HashMap<String, Object> state) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setFlowStateSpace(state);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportChangedState", e);
            return false;
        }

        return true;
    }

    /**
     * Stores the state and sets the status Suspended, which getSuspendedFlowStateSpaceByID looks
     * for.
     */
    public static boolean reportFlowSuspense(String flowID, HashMap<String, Object> state) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setFlowStateSpace(state);
            ifd.setStatus("Suspended");
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowSuspense", e);
            return false;
        }

        return true;
    }

    /**
     * Sets the record back to Started and keeps its state.
     */
    public static boolean reportFlowReactivation(String flowID) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Started");
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowReactivation", e);
            return false;
        }

        return true;
    }

    /**
     * Sets status Failed and keeps the message.
     */
    public static boolean reportFlowFailure(String flowID, String message) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Failed");
            ifd.setFailureMessage(message);
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }

        return true;
    }

    /**
     * Sets status Finished; the record stays in flows.
     */
    public static boolean reportFlowTermination(String flowID) {
        try {
            IndispensableFlow ifd = getFlowByID(flowID);
            ifd.setStatus("Finished");
        } catch (Exception e) {
            BrillienContext.exceptionLog(CouchDBServices.class.getName(), "reportFlowTermination", e);
            return false;
        }

        return true;
    }

    /**
     * No other nodes are known in memory, so work always stays on this server.
     */
    synchronized public static String getDelegationNode() {
        return BrillienContext.SERVER_NAME;
    }

    /**
     * The same fields are set as in the CouchDB version. Adding the same flowID twice keeps both
     * records, and getFlowByID finds the one added first.
     */
    public static boolean flowStarted(String flowID, String name, HashMap<String, Object> state, long timeout, BrillienCommunication message) throws IOException {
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

        flows.add(ifd);

        return true;
    }
}
