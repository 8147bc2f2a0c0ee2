/*
 * The contract FlowBoard forwards to: node liveness through heartBeat, lifecycle reports for a
 * flow identified by its ID (start, state change, suspension, reactivation, failure, termination),
 * lookup of suspended and lost flows, choosing a delegation node, and closing. Most operations
 * report their outcome as a boolean.
 */
package com.syravio.brillien.core.management.persistence;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.ignition.transport.BrillienCommunication;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public interface FlowStorage {
	public boolean timeToRelax();
	
	public boolean heartBeat();
	
	public IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID);
	
	public boolean refreshIndispensableFlow(IndispensableFlow ifd);
	
	public List<IndispensableFlow> getLostFlows();
	
	public boolean reportChangedState(String flowID,HashMap<String,Object> state);
	
	public boolean reportFlowSuspense(String flowID,HashMap<String,Object> state);
	
	public boolean reportFlowReactivation(String flowID);
	
	public boolean reportFlowFailure(String flowID, String message);
	
	public boolean reportFlowTermination(String flowID);
	
	public String getDelegationNode();
	
	/**
	 * Unlike the other operations, starting a flow may throw IOException.
	 */
	public boolean flowStarted(String flowID,String name, HashMap<String, Object> state, long timeout, BrillienCommunication message) throws IOException;

	public void closeBoard();
	
}
