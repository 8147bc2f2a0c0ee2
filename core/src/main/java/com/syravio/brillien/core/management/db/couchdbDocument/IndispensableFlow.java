/*
 * Holds one flow's record as a CouchDB document. The persistence classes fill every field in
 * flowStarted, then rewrite status, state space and failure message as the flow moves on, and
 * compare startDate plus timeout with the clock to find lost flows. The accessors only get and set
 * fields, with no checks.
 */
package com.syravio.brillien.core.management.db.couchdbDocument;

import com.syravio.brillien.ignition.transport.BrillienCommunication;

import java.util.HashMap;

import org.jcouchdb.document.BaseDocument;

/**
 * CouchDB document for one started flow, its id being the flow ID. It holds what is needed to
 * restart the flow elsewhere when its node misses the deadline.
 */
public class IndispensableFlow extends BaseDocument{
	protected String flowName;
	/**
	 * Replaced as a whole by each state report; the setter stores the given map itself.
	 */
	protected HashMap<String, Object> flowStateSpace;
	/**
	 * The persistence classes set it to "Started", "Suspended", "Failed" or "Finished", and
	 * MessageControlCenter compares it ignoring case.
	 */
	protected String status;
	/**
	 * Milliseconds from System.currentTimeMillis(); plus timeout and FLOW_PATIENCE it gives the
	 * deadline that getLostFlows checks.
	 */
	protected long startDate;
	protected long timeout;
	protected BrillienCommunication activationMessage;
	protected String startedBy;
	/**
	 * Node chosen by getDelegationNode when the flow starts.
	 */
	protected String delegatedTo;
	/**
	 * Filled only together with the "Failed" status.
	 */
	protected String failureMessage;

	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public HashMap<String, Object> getFlowStateSpace() {
		return flowStateSpace;
	}

	public void setFlowStateSpace(HashMap<String, Object> flowStateSpace) {
		this.flowStateSpace = flowStateSpace;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public BrillienCommunication getActivationMessage() {
		return activationMessage;
	}

	public void setActivationMessage(BrillienCommunication activationMessage) {
		this.activationMessage = activationMessage;
	}

	public String getStartedBy() {
		return startedBy;
	}

	public void setStartedBy(String startedBy) {
		this.startedBy = startedBy;
	}

	public String getDelegatedTo() {
		return delegatedTo;
	}

	public void setDelegatedTo(String delegatedTo) {
		this.delegatedTo = delegatedTo;
	}

	public String getFailureMessage() {
		return failureMessage;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}
}
