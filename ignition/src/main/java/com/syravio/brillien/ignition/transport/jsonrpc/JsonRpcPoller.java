/*
 * Polls a JSON-RPC endpoint for queued communications and hands each one to the mediator. Each run
 * sends a poll call naming the queue to the mediator's URL and passes every decoded item to
 * receiveCommunication. It then reschedules itself on the shared scheduled executor, and clearing
 * listen ends the cycle.
 */
package com.syravio.brillien.ignition.transport.jsonrpc;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class JsonRpcPoller implements Runnable {

	private JsonRpcMediator mediator;
	private String queuename;
	private Boolean listen = true;
	/**
	 * Tells the JSON decoder that .result is a List of JsonRpcCommunication, so the poll reply
	 * comes back as typed items.
	 */
	private InnerMap<String,Class> typeMap = new InnerMap( ".result", List.class, ".result[]", JsonRpcCommunication.class);

	public JsonRpcPoller(JsonRpcMediator mediator, String queuename) {
		this.mediator = mediator;
		this.queuename = queuename;
	}

	public JsonRpcMediator getMediator() {
		return mediator;
	}

	public void setMediator(JsonRpcMediator mediator) {
		this.mediator = mediator;
	}

	public String getQueuename() {
		return queuename;
	}

	public void setQueuename(String queuename) {
		this.queuename = queuename;
	}

	public Boolean getListen() {
		return listen;
	}

	public void setListen(Boolean listen) {
		this.listen = listen;
	}

	@Override
	public void run() {
		if(listen){
			try{
				List<JsonRpcCommunication> resps = (List<JsonRpcCommunication>) HttpServices.sendJsonRpcMessage(mediator.getUrl(), "BrillienJsonRpcTransport:poll", new InnerList( queuename), typeMap );
				for(JsonRpcCommunication comm : resps){
					mediator.receiveCommunication(comm);
				}
			}catch(Exception e){
				BrillienContext.exceptionLog(getClass().getName(), "run", e);
			}
			// Checked again because listen may be cleared during the HTTP call. When it is false
			// nothing is rescheduled, so polling stops.
			if(listen){
				ThreadServices.getStpe().schedule(this, TransportStatics.POLLING_INTERVAL, TimeUnit.MILLISECONDS);
			}

		}
	}
}
