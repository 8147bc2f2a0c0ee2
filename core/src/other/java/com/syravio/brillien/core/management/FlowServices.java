/*
 * Tracks the flows live in this process and mirrors the lifecycle of indispensable ones into
 * CouchDBServices, which itself uses memory when the board is off. Flows join the shared queue
 * through registerFlow. They leave it when suspended, rolled back or closed, and each exit also
 * goes through TransactionServices. Indispensable flows get a matching status report. getFlow
 * finds a flow in the queue or else rebuilds a suspended one from its stored state space.
 * passivateInactiveFlows frees idle flows.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.management.db.TransactionServices;
import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Flow;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import static com.syravio.brillien.ignition.BrillienContext.exceptionLog;
import static com.syravio.brillien.ignition.BrillienContext.systemLog;

public class FlowServices {

    /**
     * Public, and getFlows returns this same object, so callers see and can change the live queue.
     */
    public static ConcurrentLinkedQueue<Flow> flows = new ConcurrentLinkedQueue<>();

    public static Collection<Flow> getFlows() {
        return flows;
    }

    /**
     * Works in two passes, so every flow is classified before any is passivated. A flow counts as
     * inactive when it is suspended, or when it awaits no response and is either in an exit state
     * or outside its valid states. For example, waiting=false with exit=true selects it, while a
     * flow with waiting=true is selected only if suspended.
     */
    public static synchronized void passivateInactiveFlows() {
        LinkedList<Flow> inactiveFlows = new LinkedList<>();
        for (Flow flow : flows) {
            // skipping Supreme and Services Flows
            if (flow.equals(BrillienServices.SUPREME_FLOW) || flow.equals(BrillienServices.SERVICES_FLOW)) {
                continue;
            }
            boolean waiting = flow.isUnitWaitingForResponse();
            boolean exit = flow.isUnitInExitState();
            boolean valid = flow.isUnitInValidStates();
            boolean suspended = flow.isSuspended();
            if ((!waiting && (exit || !valid)) || suspended) {
                inactiveFlows.add(flow);
            }
        }
        for (Flow flow : inactiveFlows) {
            // Each failure is logged and the loop moves on, so one flow cannot stop the others
            // from being passivated.
            try {
                flow.passivateUnitAll();
                flow.retrieveUnit();
            } catch (Exception e) {
                exceptionLog("ReferenceRetriever", "innerRun", e);
            }
        }
    }

    /**
     * Returns null when the id is neither in the queue nor stored as suspended.
     */
    public synchronized static Flow getFlow(String flowID) throws BrillienException {
        for (Flow flow : flows) {
            if (flow.getFlowID().equals(flowID)) {
                if (flow.isSuspended()) {
                    systemLog(Level.FINE, "Flow reactivated:" + flow.getFlowID());
                    flow.revivified();
                }
                return flow;
            }
        }
        // not found in the queue, let's look for it into CouchDB Board
        IndispensableFlow suspendedFlow = CouchDBServices.getSuspendedFlowStateSpaceByID(flowID);
        if (suspendedFlow != null) {
            systemLog(Level.FINE, "Getting a new Flow instance for ID: " + flowID);
            // A fresh instance is obtained by the stored flow name and given the saved id and
            // state space. It is returned without being added to the queue here.
            Flow f = BrillienServices.getPresenceByName(BrillienServices.SERVICES_FLOW, suspendedFlow.getFlowName());
            systemLog(Level.FINE, "Setting flowID and activating: " + flowID);
            f.setFlowID(flowID);
            f.setStateSpace(suspendedFlow.getFlowStateSpace());
            f.revivified();
            systemLog(Level.FINE, "Flow revivified:" + f.getName());
            // The stored status becomes Started again, so the in-memory suspended lookup will no
            // longer return this record.
            CouchDBServices.reportFlowReactivation(flowID);
            return f;
        }

        // couldn't find it neither in queue nor in CouchDB
        return null;
    }

    /**
     * A null flow is passed back without registering. A flow already in the queue, as judged by
     * equals, is not added twice.
     */
    public static Flow registerFlow(Flow flow) {
        systemLog(Level.FINE, "Flow registered:" + (flow != null ? flow.getName() : null));
        if (flow != null && !flows.contains(flow)) {
            flows.add(flow);
            systemLog(Level.FINE, "New Flow registered::" + flow);
        }
        return flow;
    }

    /**
     * Records only indispensable flows. An IOException from the store is rethrown as
     * BrillienException with the cause kept.
     */
    public static void flowStarted(Flow flow, long timeout, BrillienCommunication communication) throws BrillienException {
        systemLog(Level.FINE, "Flow started:" + flow.getName(), new Object[]{communication});
        if (flow.isIndispensable()) {
            try {
                CouchDBServices.flowStarted(flow.getFlowID(), flow.getName(), flow.getStateSpace(), timeout, communication.getMessage());
            } catch (IOException e) {
                throw new BrillienException(e.getMessage(), e);
            }
        }
    }

    public static void flowChagedState(Flow flow) throws BrillienException {
        systemLog(Level.FINE, "Flow state changed:" + flow.getName() + " " + flow.getFlowID());
        if (flow.isIndispensable()) {
            CouchDBServices.reportChangedState(flow.getFlowID(), flow.getStateSpace());
        }
    }

    public static void suspendFlow(Flow flow) throws BrillienException {
        systemLog(Level.FINE, "Flow suspending:" + flow.getName());
        if (flows.contains(flow)) {
            flows.remove(flow);
        }
        // The cast means the flow must be a SuperFlow; any other Flow throws ClassCastException
        // after it has already left the queue.
        TransactionServices.closeFlow((SuperFlow) flow);
        if (flow.isIndispensable()) {
            CouchDBServices.reportFlowSuspense(flow.getFlowID(), flow.getStateSpace());
        }
        systemLog(Level.FINE, "Flow suspended::" + flow);
    }

    public static void rollbackFlow(Flow flow, String message) {
        systemLog(Level.FINE, "Flow rollbacking..." + flow);
        if (flows.contains(flow)) {
            flows.remove(flow);
        }
        // Unlike suspendFlow and closeFlow, this path rolls the transaction back instead of
        // closing it.
        TransactionServices.rollbackFlow((SuperFlow) flow);
        if (flow.isIndispensable()) {
            CouchDBServices.reportFlowFailure(flow.getFlowID(), message);
        }
        systemLog(Level.FINE, "Flow rollbacked::" + flow);
    }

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
