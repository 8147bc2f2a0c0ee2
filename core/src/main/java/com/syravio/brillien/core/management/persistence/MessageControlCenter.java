/*
 * Keeps, in memory only, the bookkeeping for running flows and for the sub-communications that a
 * communication starts. registerSubThread records each pairing twice: forward in threads and
 * backward in reverse. When an answer arrives, deregisterSubThread finds the pairing through
 * reverse, removes it, and returns the source once nothing is pending for it. Flow records sit in
 * a queue: flowStarted adds them, and the report methods change their status and state through
 * getFlowByID. timeToRelax creates all three collections, so it must run before any other method
 * that touches them, and calling it again discards everything.
 */
package com.syravio.brillien.core.management.persistence;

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

public class MessageControlCenter implements FlowStorage{

	/**
	 * Maps each source communication to the communications it started; an empty queue means every
	 * one of them has been answered.
	 */
	private ConcurrentHashMap<BrillienCommunication,ConcurrentLinkedQueue<BrillienCommunication>> threads;
	/**
	 * Maps each started communication back to its source, so an answer alone is enough to find the
	 * source.
	 */
	private ConcurrentHashMap<BrillienCommunication,BrillienCommunication> reverse;
	private ConcurrentLinkedQueue<IndispensableFlow> flows;
	
	private NodePresence presence;
	/**
	 * Time of the latest heartBeat, the same value that is stored on presence.
	 */
	private long lastReport;
	
	private void initNodePresence(){
		presence = new NodePresence();
		presence.setServerName(BrillienContext.SERVER_NAME);
		presence.setServerVersion(BrillienContext.SERVER_VERSION);
		presence.setJmxServicePort(BrillienContext.JMX_SERVICE_PORT);
		presence.setJmxServiceOn(BrillienContext.JMX_SERVICE_ON);
		presence.setLastReport(System.currentTimeMillis());
	}

	public void registerSubThread(BrillienCommunication sourceCommunication,BrillienCommunication initiatedCommunication){
		if(sourceCommunication==null){
			return;
		}
		// The queue is created when a source registers its first sub-thread.
		if(!threads.containsKey(sourceCommunication)){
			threads.put(sourceCommunication,new ConcurrentLinkedQueue<BrillienCommunication>());
		}
		// Registering the same communication again for a source is ignored, so it appears at most
		// once in that source's queue.
		if(!threads.get(sourceCommunication).contains(initiatedCommunication)){
			reverse.put(initiatedCommunication, sourceCommunication);
			threads.get(sourceCommunication).add(initiatedCommunication);
		}
		System.out.println("-------------------------------------------------------------");
		System.out.println(threads);
		System.out.println(reverse);
		System.out.println("-------------------------------------------------------------");
	}

	public BrillienCommunication examineSubThread(BrillienCommunication sourceCommunication){
		// Returns the source only if it was registered and has nothing pending; an unknown source
		// or one still waiting gives null.
		if(threads.containsKey(sourceCommunication) && threads.get(sourceCommunication).isEmpty()){
			return sourceCommunication;
		}else{
			return null;
		}
	}

	public BrillienCommunication deregisterSubThread(BrillienCommunication message){
		BrillienCommunication sourceCommunication = null;
		BrillienCommunication initiatedCommunication = null;
		try{
			// find the initiated communication this message answers
			for(BrillienCommunication msg:this.reverse.keySet()){
				// The search is linear over all pending communications, and the first one this
				// message answers wins.
				if(message.isAnswerTo(msg)){
					sourceCommunication = reverse.get(msg);
					initiatedCommunication = msg;
					break;
				}
			}
			if(sourceCommunication!=null){
				ConcurrentLinkedQueue<BrillienCommunication> queue = threads.get(sourceCommunication);
				reverse.remove(initiatedCommunication);
				queue.remove(initiatedCommunication);
				// With two pending communications, the first answer returns null and the second
				// returns the source. The source's empty entry stays in threads until
				// terminateSubThread, so examineSubThread also reports it.
				if(queue.isEmpty()){//no more threads
					return sourceCommunication;
				}
			}
			return null;
		}finally{
			System.out.println("-------------------------------------------------------------");
			System.out.println(threads);
			System.out.println(reverse);
			System.out.println("-------------------------------------------------------------");
		}
	}
	
	public void terminateSubThread(BrillienCommunication sourceCommunication){
		if(sourceCommunication!=null){
			// Only the forward entry is dropped; reverse entries for still-pending communications
			// of this source stay.
			this.threads.remove(sourceCommunication);
		}
	}
	
	@Override
	public boolean timeToRelax(){
		this.threads = new ConcurrentHashMap<BrillienCommunication,ConcurrentLinkedQueue<BrillienCommunication>>(); 
		this.reverse = new ConcurrentHashMap<BrillienCommunication,BrillienCommunication>();
		this.flows = new ConcurrentLinkedQueue<IndispensableFlow>();
		return true;
	}

	@Override
	public synchronized boolean heartBeat(){
		// The presence object is built on the first heartbeat, and synchronized keeps that to a
		// single instance.
		if(presence==null){
			initNodePresence();
		}
		presence.setLastReport(lastReport = System.currentTimeMillis());
		return true;
	}

	@Override
	public IndispensableFlow getSuspendedFlowStateSpaceByID(String flowID) {
		for(IndispensableFlow flow:flows){
			// Status is compared ignoring case, while the ID must match exactly.
			if(flow.getStatus().equalsIgnoreCase("Suspended") && flow.getId().equals(flowID)){
				return flow;
			}
		}
		return null;
	}

	@Override
	public boolean refreshIndispensableFlow(IndispensableFlow ifd) {
		return true;
	}

	@Override
	public List<IndispensableFlow> getLostFlows() {
		// A new list of flows still in the "Started" state, delegated to this node, and older than
		// their timeout and the flow patience, as on CouchDB; the local name shadows the field.
		List<IndispensableFlow> flows = new LinkedList<IndispensableFlow>();
		for(IndispensableFlow flow:this.flows){
			if(flow.getStatus().equalsIgnoreCase("Started") && BrillienContext.SERVER_NAME.equals(flow.getDelegatedTo())
					&& flow.getStartDate()+flow.getTimeout()+BrillienContext.FLOW_PATIENCE<System.currentTimeMillis()){
				flows.add(flow);
			}
		}
		return flows;
	}
	
	/**
	 * Returns the first flow with this ID whatever its status, or null.
	 */
	public IndispensableFlow getFlowByID(String flowID){
		for(IndispensableFlow flow:flows){
			if(flow.getId().equals(flowID)){
				return flow;
			}
		}
		return null;
	}
	
	/**
	 * An unknown flowID makes getFlowByID return null; the exception is logged and false is
	 * returned. The other report methods behave the same way.
	 */
	@Override
	public boolean reportChangedState(String flowID,HashMap<String,Object> state) {
		try{
			IndispensableFlow ifd = getFlowByID(flowID);
			ifd.setFlowStateSpace(state);
		}catch(Exception e){
			BrillienContext.exceptionLog(CouchDBServices.class.getName(),"reportChangedState", e);
			return false;
		}
		return true;
	}

	@Override
	public boolean reportFlowSuspense(String flowID,HashMap<String,Object> state) {
		try{
			IndispensableFlow ifd = getFlowByID(flowID);
			ifd.setFlowStateSpace(state);
			// This status is what lets getSuspendedFlowStateSpaceByID find the flow.
			ifd.setStatus("Suspended");
		}catch(Exception e){
			BrillienContext.exceptionLog(CouchDBServices.class.getName(),"reportFlowSuspense", e);
			return false;
		}
		return true;
	}

	@Override
	public boolean reportFlowReactivation(String flowID) {
		try{
			IndispensableFlow ifd = getFlowByID(flowID);
			// The start date is left unchanged, so getLostFlows still measures the timeout from
			// the original start.
			ifd.setStatus("Started");
		}catch(Exception e){
			BrillienContext.exceptionLog(CouchDBServices.class.getName(),"reportFlowReactivation", e);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean reportFlowFailure(String flowID,String message) {
		try{
			IndispensableFlow ifd = getFlowByID(flowID);
			ifd.setStatus("Failed");
			ifd.setFailureMessage(message);
		}catch(Exception e){
			BrillienContext.exceptionLog(CouchDBServices.class.getName(),"reportFlowFailure", e);
			return false;
		}
		return true;
	}

	@Override
	public boolean reportFlowTermination(String flowID) {
		try{
			IndispensableFlow ifd = getFlowByID(flowID);
			ifd.setStatus("Finished");
		}catch(Exception e){
			BrillienContext.exceptionLog(CouchDBServices.class.getName(),"reportFlowTermination", e);
			return false;
		}
		return true;
	}
	
	@Override
	public synchronized String getDelegationNode() {
		// Delegation always names this node, so every flow started here passes the delegatedTo
		// check in getLostFlows.
		return BrillienContext.SERVER_NAME;
	}
	
	@Override
	public boolean flowStarted(String flowID,String name, HashMap<String, Object> state, long timeout,BrillienCommunication message) throws IOException {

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
		// A replayed flow keeps the lost flow's ID and takes the place of its entry.
		flows.remove(getFlowByID(flowID));
		flows.add(ifd);

		return true;
	}

	@Override
	public void closeBoard() {
	}
}
