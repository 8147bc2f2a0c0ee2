/*
 * A static facade that logs each call with its arguments and then forwards it to one shared
 * FlowStorage backend. The backend starts as a MessageControlCenter and can be replaced only
 * inside timeToRelax. timeToRelax must therefore run before the other calls for a configured
 * CouchDB backend to take effect. Only heartBeat and getDelegationNode are synchronized on the
 * class.
 */
package com.syravio.brillien.core.management.persistence;

import com.syravio.brillien.core.management.db.couchdbDocument.IndispensableFlow;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public class FlowBoard{
	/**
	 * The one backend used by every method; only timeToRelax reassigns it.
	 */
	private static FlowStorage storage = new MessageControlCenter();
	
	public static boolean timeToRelax() {
		BrillienContext.systemLog(Level.FINEST, "timeToRelax");
		// The backend switches to CouchDBServices only when the mission control board flag is on
		// and a CouchDB host is set.
		if(BrillienContext.MISSION_CONTROL_BOARD) {
			// After this, calls no longer reach the earlier MessageControlCenter instance.
			if(BrillienContext.COUCHDB_HOST!=null) storage = new CouchDBServices();
			if(BrillienContext.MONGODB_HOST!=null) {}
		}
		
		// Returns the result from whichever backend is current after the switch.
		return storage.timeToRelax();
	}
	
	public static synchronized boolean heartBeat(){
		BrillienContext.systemLog(Level.FINER, "heartBeat");
		return storage.heartBeat();
	}
	
	public static IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID){
		BrillienContext.systemLog(Level.FINER, "getSuspendedFlowStateSpaceByID",flowID);
		return storage.getSuspendedFlowStateSpaceByID(flowID);
	}
	
	public static boolean refreshIndispensableFlow(IndispensableFlow ifd){
		BrillienContext.systemLog(Level.FINER, "refreshIndispensableFlow",ifd);
		return storage.refreshIndispensableFlow(ifd);
	}
	
	public static List<IndispensableFlow> getLostFlows() {
		BrillienContext.systemLog(Level.FINER, "getLostFlows");
		return storage.getLostFlows();
	}
	
	public static boolean reportChangedState(String flowID,HashMap<String,Object> state){
		BrillienContext.systemLog(Level.FINER, "reportChangedState",flowID,state);
		return storage.reportChangedState(flowID,state);
	}
	
	public static boolean reportFlowSuspense(String flowID,HashMap<String,Object> state){
		BrillienContext.systemLog(Level.FINER, "reportFlowSuspense",flowID,state);
		return storage.reportFlowSuspense(flowID,state);
	}
	
	public static boolean reportFlowReactivation(String flowID) {
		BrillienContext.systemLog(Level.FINER, "reportFlowReactivation",flowID);
		return storage.reportFlowReactivation(flowID);
	}
	
	public static boolean reportFlowFailure(String flowID, String message) {
		BrillienContext.systemLog(Level.FINER, "reportFlowFailure",flowID,message);
		return storage.reportFlowFailure(flowID,message);
	}
	
	public static boolean reportFlowTermination(String flowID){
		BrillienContext.systemLog(Level.FINER, "reportFlowTermination",flowID);
		return storage.reportFlowTermination(flowID);
	}
	
	public static synchronized String getDelegationNode(){
		BrillienContext.systemLog(Level.FINER, "getDelegationNode");
		return storage.getDelegationNode();
	}
	
	/**
	 * The only forwarding method that can throw, passing on any IOException from the backend.
	 */
	public static boolean flowStarted(String flowID,String name, HashMap<String, Object> state, long timeout,BrillienCommunication message) throws IOException{
		BrillienContext.systemLog(Level.FINER, "flowStarted",flowID,name,state,timeout,message);
		return storage.flowStarted(flowID,name, state, timeout, message);
	}

	public static void closeBoard(){
		BrillienContext.systemLog(Level.FINER, "closeBoard");
		storage.closeBoard();
	}
}
