/*
 * Holds the in-process registry of running flows and passes lifecycle events of indispensable
 * flows to CouchDBServices, which may in turn use MessageControlCenter. registerFlow adds flows.
 * getFlow finds one by ID, and for an unknown ID rebuilds a suspended flow from its stored state
 * space. suspendFlow, rollbackFlow and closeFlow remove a flow and settle its transactions through
 * TransactionServices. passivateInactiveFlows passivates idle or suspended flows, except the two
 * service flows.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.management.db.TransactionServices;
import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Flow;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import static com.syravio.brillien.ignition.BrillienContext.systemLog;

public class FlowServices {

    /**
     * A concurrent queue lets registerFlow and the remove methods run without the class lock while
     * the synchronized methods iterate. Such iteration may or may not see those changes.
     */
    public static ConcurrentLinkedQueue<Flow> flows = new ConcurrentLinkedQueue<Flow>();

    /**
     * Returns the live queue itself, so callers see later changes and can alter it.
     */
    public static Collection<Flow> getFlows() {
        return flows;
    }

    /**
     * A flow is inactive when it is suspended, or when it awaits no response and is either in its
     * exit state or outside its valid states. Example: waiting false, exit false, valid false
     * gives passivation; waiting true with exit true keeps the flow. All candidates are collected
     * before any is passivated.
     */
    synchronized public static void passivateInactiveFlows() {
        LinkedList<Flow> inactiveFlows = new LinkedList<Flow>();

        for (Flow flow : flows) {
            if (!flow.equals(BrillienServices.SUPREME_FLOW) && !flow.equals(BrillienServices.SERVICES_FLOW)) {
                boolean waiting = flow.isUnitWaitingForResponse();
                boolean exit = flow.isUnitInExitState();
                boolean valid = flow.isUnitInValidStates();
                boolean suspended = flow.isSuspended();

                if ((!waiting && (exit || !valid)) || suspended) {
                    inactiveFlows.add(flow);
                }
            }
        }

        for (Flow flow : inactiveFlows) {
            try {
                flow.passivateUnitAll();

                flow.retrieveUnit();
            } catch (Exception e) {
                BrillienContext.exceptionLog("ReferenceRetriever", "innerRun", e);
            }
        }
    }

    /**
     * A registered flow with this ID is returned, revived first if it was suspended. Otherwise the
     * stored suspended record is used: a new instance is fetched by flow name, given the old ID
     * and state space, revived, and its record is set back to Started. Returns null when neither
     * exists.
     */
    synchronized public static Flow getFlow(String flowID) throws BrillienException {
        for (Flow flow : flows) {
            if (flow.getFlowID().equals(flowID)) {
                if (flow.isSuspended()) {
                    systemLog(Level.FINE, "Flow reactivated:" + flow.getFlowID());
                    flow.revivified();
                }
                return flow;
            }
        }

        IndispensableFlow suspendedFlow = CouchDBServices.getSuspendedFlowStateSpaceByID(flowID);

        if (suspendedFlow != null) {
            systemLog(Level.FINE, "Getting a new Flow instance for ID: " + flowID);

            final Flow f = BrillienServices.getPresenceByName(BrillienServices.SERVICES_FLOW, suspendedFlow.getFlowName());

            systemLog(Level.FINE, "Setting flowID and activating: " + flowID);
            f.setFlowID(flowID);
            f.setStateSpace(suspendedFlow.getFlowStateSpace());
            f.revivified();

            systemLog(Level.FINE, "Flow revivified:" + f.getName());
            CouchDBServices.reportFlowReactivation(flowID);

            return f;
        }

        return null;
    }

    /**
     * Null and already registered flows (by equals) are skipped; the argument is returned
     * unchanged either way.
     */
    public static Flow registerFlow(Flow flow) {
        systemLog(Level.FINE, "Flow registered:" + (flow != null ? flow.getName() : null));

        if ((flow != null) && !flows.contains(flow)) {
            flows.add(flow);
            systemLog(Level.FINE, "New Flow registered::" + flow);
        }

        return flow;
    }

    /**
     * Only indispensable flows are recorded. The IOException from the store is wrapped in a
     * BrillienException.
     */
    public static void flowStarted(Flow flow, long timeout, BrillienCommunication communication) throws BrillienException {
        systemLog(Level.FINE, "Flow started:" + flow.getName(), communication);

        if (flow.isIndispensable()) {
            try {
                CouchDBServices.flowStarted(flow.getFlowID(), flow.getName(), flow.getStateSpace(), timeout, communication);
            } catch (IOException e) {
                throw new BrillienException(e.getMessage(), e);
            }
        }
    }

    /**
     * The boolean result of the store call is ignored, so a failed update is visible only in the
     * log.
     */
    public static void flowChagedState(Flow flow) throws BrillienException {
        systemLog(Level.FINE, "Flow state changed:" + flow.getName() + " " + flow.getFlowID());

        if (flow.isIndispensable()) {
            CouchDBServices.reportChangedState(flow.getFlowID(), flow.getStateSpace());
        }
    }

    /**
     * flow must be a SuperFlow, or the cast throws. Its state space is stored with status
     * Suspended so that getFlow can rebuild it later.
     */
    public static void suspendFlow(Flow flow) throws BrillienException {
        systemLog(Level.FINE, "Flow suspending:" + flow.getName());

        if (flows.contains(flow)) {
            flows.remove(flow);
        }

        TransactionServices.closeFlow((SuperFlow) flow);

        if (flow.isIndispensable()) {
            CouchDBServices.reportFlowSuspense(flow.getFlowID(), flow.getStateSpace());
        }

        systemLog(Level.FINE, "Flow suspended::" + flow);
    }

    /**
     * Rolls back the flow's transactions and records it as Failed with the given message.
     */
    public static void rollbackFlow(Flow flow, String message) {
        systemLog(Level.FINE, "Flow rollbacking..." + flow);

        if (flows.contains(flow)) {
            flows.remove(flow);
        }

        TransactionServices.rollbackFlow((SuperFlow) flow);

        if (flow.isIndispensable()) {
            CouchDBServices.reportFlowFailure(flow.getFlowID(), message);
        }

        systemLog(Level.FINE, "Flow rollbacked::" + flow);
    }

    /**
     * Closes the flow's transactions and records it as Finished.
     */
    public static void closeFlow(Flow flow) {
        systemLog(Level.FINE, "Flow closing..." + flow);

        if (flows.contains(flow)) {
            flows.remove(flow);
        }

        TransactionServices.closeFlow((SuperFlow) flow);

        if (flow.isIndispensable()) {
            CouchDBServices.reportFlowTermination(flow.getFlowID());
        }

        systemLog(Level.FINE, "Flow unregistered::" + flow);
    }
}
