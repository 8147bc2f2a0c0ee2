/*
 * Keeps a static registry of live flows and drives their lifecycle against the transaction layer
 * and the persistent flow board. Flows enter through registerFlow, and getFlow finds a live flow
 * by ID or rebuilds a suspended one from its stored state space. suspendFlow and closeFlow remove
 * a flow, commit its transaction through TransactionServices and only then report to FlowBoard;
 * rollbackFlow removes it, rolls back and reports a failure. FlowBoard is used only for flows that
 * report themselves indispensable.
 */
package com.syravio.brillien.core.management;

import com.syravio.brillien.core.component.SuperFlow;
import com.syravio.brillien.core.management.db.TransactionServices;
import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.core.management.persistence.FlowBoard;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Flow;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

public class FlowServices {

	public static ConcurrentLinkedQueue<Flow> flows = new ConcurrentLinkedQueue<Flow>();
	
	/**
	 * Returns the live queue itself rather than a snapshot, so callers see later adds and removes.
	 */
	public static Collection<Flow> getFlows(){
		return flows;
	}

	/**
	 * A flow counts as inactive when it is suspended, or when it is not awaiting a response and is
	 * either in an exit state or outside its valid states. For example, waiting=true with
	 * exit=true is kept, and waiting=false with valid=false is passivated. The two system flows
	 * are never touched. Candidates are gathered first, then each is passivated and retrieved, and
	 * a failure on one is logged without stopping the rest.
	 */
	public static synchronized void passivateInactiveFlows(){
		LinkedList<Flow> inactiveFlows = new LinkedList<Flow>();
		for(Flow flow : flows){
			if(flow.equals(BrillienServices.SUPREME_FLOW) || flow.equals(BrillienServices.SERVICES_FLOW)){
				continue;
			}
			boolean waiting = flow.isUnitWaitingForResponse();
			boolean exit = flow.isUnitInExitState();
			boolean valid = flow.isUnitInValidStates();
			boolean suspended = flow.isSuspended();
			if((!waiting && (exit || !valid))  || suspended){
				inactiveFlows.add(flow);
			}
		}
		for(Flow flow : inactiveFlows){
			try {
				flow.passivateUnitAll();
				flow.retrieveUnit();
			} catch (Exception e) {
				BrillienContext.exceptionLog("ReferenceRetriever", "innerRun", e);
			}
		}
	}
	
	/**
	 * Searches the in-memory flows first and revives a match that is suspended. Otherwise it asks
	 * FlowBoard for a suspended state space under this ID. If one is found, it obtains a new
	 * instance of the stored flow name, gives it the old ID and state space, revives it and
	 * reports the reactivation. Returns null when neither source knows the ID.
	 */
	public static synchronized Flow getFlow(String flowID) throws BrillienException{
		for(Flow flow : flows){
			if(flow.getFlowID().equals(flowID)){
				if(flow.isSuspended()){
					BrillienContext.systemLog(Level.FINE, "Flow reactivated:" + flow.getFlowID(), new Object[0]);
					flow.revivified();
				}
				return flow;
			}
		}
		IndispensableFlow suspendedFlow = FlowBoard.getSuspendedFlowStateSpaceByID(flowID);
		if(suspendedFlow != null){
			BrillienContext.systemLog(Level.FINE, "Getting a new Flow instance for ID: " + flowID, new Object[0]);
			Flow f = BrillienServices.getPresence(BrillienServices.SERVICES_FLOW, suspendedFlow.getFlowName());
			BrillienContext.systemLog(Level.FINE, "Setting flowID and activating: " + flowID, new Object[0]);
			f.setFlowID(flowID);
			f.setStateSpace(suspendedFlow.getFlowStateSpace());
			f.revivified();	
			BrillienContext.systemLog(Level.FINE, "Flow revivified:" + f.getName(), new Object[0]);
			FlowBoard.reportFlowReactivation(flowID);
			return f;
		}
		return null;
	}
	
	/**
	 * Null is logged and returned unchanged; a flow already in the queue, compared by equals, is
	 * not added again.
	 */
	public static Flow registerFlow(Flow flow){
		BrillienContext.systemLog(Level.FINE, "Flow registered:" + (flow != null ? flow.getName() : null), new Object[0]);
		if(flow != null && !flows.contains(flow)){
			flows.add(flow);
			BrillienContext.systemLog(Level.FINE, "New Flow registered::" + flow, new Object[0]);
		}
		return flow;
	}
	
	/**
	 * Only indispensable flows are recorded on the board, with their timeout and starting
	 * communication; an IOException is rethrown wrapped in BrillienException.
	 */
	public static void flowStarted(Flow flow, long timeout, BrillienCommunication communication) throws BrillienException{
		BrillienContext.systemLog(Level.FINE, "Flow started:" + flow.getName(), new Object[]{communication});
		if(flow.isIndispensable()){
			try {
				FlowBoard.flowStarted(flow.getFlowID(), flow.getName(), flow.getStateSpace(), timeout, communication);
			} catch (IOException e) {
				throw new BrillienException(e.getMessage(), e);
			}
		}
	}
	
	public static void flowChagedState(Flow flow) throws BrillienException{
		BrillienContext.systemLog(Level.FINE, "Flow state changed:" + flow.getName() + " " + flow.getFlowID(), new Object[0]);
		if(flow.isIndispensable()){
			FlowBoard.reportChangedState(flow.getFlowID(), flow.getStateSpace());
		}
	}
	
	/**
	 * Commit runs before the suspense report, so when commit throws, the board gets the failure
	 * and the suspense report is skipped.
	 */
	public static void suspendFlow(Flow flow) throws BrillienException{
		BrillienContext.systemLog(Level.FINE, "Flow suspending:" + flow.getName(), new Object[0]);
		if(flows.contains(flow)){
			flows.remove(flow);
		}
		commit(flow);
		if(flow.isIndispensable()){
			FlowBoard.reportFlowSuspense(flow.getFlowID(), flow.getStateSpace());
		}
		BrillienContext.systemLog(Level.FINE, "Flow suspended::" + flow, new Object[0]);
	}
	
	/**
	 * Declares no exception; the flow must be a SuperFlow for the cast, and the given message is
	 * reported as the failure.
	 */
	public static void rollbackFlow(Flow flow, String message){
		BrillienContext.systemLog(Level.FINE, "Flow rollbacking..." + flow, new Object[0]);
		if(flows.contains(flow)){
			flows.remove(flow);
		}
		TransactionServices.rollbackFlow((SuperFlow)flow);
		if(flow.isIndispensable()){
			FlowBoard.reportFlowFailure(flow.getFlowID(), message);
		}
		BrillienContext.systemLog(Level.FINE, "Flow rollbacked::" + flow, new Object[0]);
	}
	
	/**
	 * Same order as suspendFlow, so termination is not reported if commit throws.
	 */
	public static void closeFlow(Flow flow) throws BrillienException{
		BrillienContext.systemLog(Level.FINE, "Flow closing..." + flow, new Object[0]);
		if(flows.contains(flow)){
			flows.remove(flow);
		}
		commit(flow);
		if(flow.isIndispensable()){
			FlowBoard.reportFlowTermination(flow.getFlowID());
		}
		BrillienContext.systemLog(Level.FINE, "Flow unregistered::" + flow, new Object[0]);
	}
	
	/**
	 * Commits the flow's transaction. The flow must be a SuperFlow, or the cast throws
	 * ClassCastException. A failed commit is reported as the flow's failure and thrown.
	 */
	private static void commit(Flow flow) throws BrillienException{
		try {
			TransactionServices.closeFlow((SuperFlow)flow);
		} catch (BrillienException e) {
			if(flow.isIndispensable()) FlowBoard.reportFlowFailure(flow.getFlowID(), e.getMessage());
			throw e;
		}
	}
	
}
