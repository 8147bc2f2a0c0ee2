/*
 * Runs a flow unit that dispatches each incoming message by its subject to a same-named method
 * through reflection, after checking authorization and mapping and validating the parameters;
 * subjects without a matching method go to processMessage unless the manager is strait. Methods
 * annotated with Activate start the flow and may schedule a timeout check, and once nothing is
 * pending and the flow is not suspended it moves to its exit or error state. Pending asynchronous
 * communications are counted through report, either here when the flow is indispensable or by
 * forwarding to the parent, and the counter feeds isWaitingForResponse. getStateSpace and
 * setStateSpace save and restore that counter and the state classes, and passivateUnitAll hands
 * the flow to FlowServices to suspend, close or roll back.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.management.BrillienError;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.core.management.db.TransactionServices;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Activate;
import com.syravio.brillien.kernel.annotations.NullResponseAllowed;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Consonant;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.component.State;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.db.transaction.FXID;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A SuperFlow is the basic implementation of Brillien's Flow.
 */
@PresenceService(logLevel = "CONFIG")
@Consonant(flowIDPrefix = "SuperFlow")
public class SuperFlow<P extends Presence, R> extends AbstractContext<P, R>
		implements Flow<P, BrillienCommunication, R> {

	/**
	 * Identity of the flow: equals compares only this string, and an unset ID makes the flow equal
	 * to nothing.
	 */
	protected String flowID;

	protected FXID fXid;

	protected boolean indispensable;

	protected boolean suspended;

	protected Object result;

	/**
	 * Set once by activate; a non-null value marks the flow as started, and a second activation is
	 * rejected.
	 */
	protected BrillienCommunication activationData;

	/**
	 * Changed only while the flow is indispensable; any value above zero keeps
	 * isWaitingForResponse true and so holds off automatic termination.
	 */
	protected int pendingAsyncCommunications;

	/**
	 * For system internal use. Don't use it.
	 */
	public SuperFlow() {
		super();
	}

	/**
	 * Creates a SuperFlow with the given ID and without a parent flow.
	 * 
	 * @param flowID
	 *            Manually provided ID for the new SuperFlow
	 */
	public SuperFlow(String flowID) {
		this(flowID, null);
	}

	/**
	 * Creates a SuperFlow and sets the given flow as the parent one for the new one.
	 * 
	 * @param flowID
	 *            Manually provided ID for the new SuperFlow
	 * @param parentFlow
	 *            Manually provided parent Flow for the new SuperFlow
	 */
	protected SuperFlow(String flowID, Flow parentFlow) {
		// A failure to attach to the parent is only logged, so the flow is still built, just
		// without a parent.
		super();
		this.flowID = flowID;
		try {
			setFlow(parentFlow);
		} catch (BrillienException e) {
			exceptionLog("Superflow", "constructor", e);
		}
	}

	@Override
	public void setFlow(Flow flow) throws BrillienException {
		// A null parent leaves the current parent unchanged.
		if (flow != null) {
			// Registering as sub-unit comes first, so if the parent refuses, this.flow stays
			// unset.
			flow.addSubUnit(this);
			this.flow = flow;
		}
	}

	@Override
	public boolean isIndispensable() {
		return indispensable;
	}

	@Override
	public void setIndispensable(boolean indispensable) {
		this.indispensable = indispensable;
	}

	@Override
	public String getFlowID() {
		return flowID;
	}

	@Override
	public Flow<P, BrillienCommunication, R> setFlowID(String flowID) {
		this.flowID = flowID;
		return this;
	}

	/**
	 * @return the fXid
	 */
	public FXID getFXid() {
		return fXid;
	}

	/**
	 * @param fXid
	 *            the fXid to set
	 */
	public void setFXid(FXID fXid) {
		this.fXid = fXid;
	}

	@Override
	protected Object invokeRequestProcessor(BrillienCommunication message) throws BrillienException {
		try {
			String msg = getSubject(message);
			Method m = ReflectionServices.getMethod(this.getClass(), msg);
			Object result = null;
			// Every subject that matches a method ends in the authorized call to that method; a
			// subject without one falls through to the generic path below.
			if (m != null) { // Are authorized to invoke the focused processor?
				authorizeCall(message.getSender(), message.getApiKey(), message.getSession(), m);

				// The flow is activated before the processor runs, so the processor already sees
				// it as started, with the annotation's timeout.
				if (m.getAnnotation(Activate.class) != null) {
					Activate act = m.getAnnotation(Activate.class);
					ReflectionServices.getMethod(this.getClass(), "activate");
					ReflectionServices.invokeMethodALike("activate", this,
							new Object[] { message, act.timeout() != -1 ? act.timeout() : -1 });

					// After the timeout in milliseconds the check fires aspirationTimeIsUp only if
					// the flow has not reached an exit state or is still waiting for a response.
					if (act.timeout() != -1)
						ThreadServices.getStpe().schedule(new Runnable() {
							@Override
							public void run() {
								if (!isUnitInExitState() || isUnitWaitingForResponse())
									aspirationTimeIsUp();
							}
						}, act.timeout(), TimeUnit.MILLISECONDS);
				}

				// Stays null on success; the finally block uses it to choose between oppress and
				// terminate.
				String cause = null;
				try {
					Object[] parameters = null;
					try {
						parameters = message.acquireParameters(m); // Retrieves of parameters for the call
					} catch (BrillienException be) {
						throw new BrillienException(be.getErrorCode(),
							"Cannot map parameters. " + be.getMessage(), be.getValue());
					} catch (Throwable t) {
						throw new BrillienException("Cannot map parameters", t);
					}
					validateMessage(parameters); // Validate message's content against control protocol
					result = ReflectionServices.invokeMethodALike(m, this, parameters); // Invocation through reflection.
				} catch (Throwable t) {
					// The processor's own failure arrives wrapped by the reflective call, and passes
					// on unwrapped.
					Throwable failure = t instanceof InvocationTargetException ? t.getCause() : t;
					// String.valueOf turns a null message into the text "null", so any failure
					// still leaves cause non-null and leads to oppression.
					cause = String.valueOf(failure.getMessage());
					throw failure;
				} finally {
					// Only an Activate processor ends the flow here, and only when no response is
					// pending and the flow is not suspended.
					if (m.getAnnotation(Activate.class) != null && !isWaitingForResponse() && !suspended)
						if (cause != null)
							oppress(cause);
						else
							terminate();
				}
			} else {
				// A strait manager rejects unknown subjects with code -32600 instead of using the
				// generic processor.
				if (this.getPresenceManager().isStrait())
					throw new BrillienException(-32600, "Wrong message processor has been invoked.", msg);
				m = ReflectionServices.getMethod(this.getClass(), "processMessage");
				// Are authorized to invoke the focused processor? (Generic message processor)
				authorizeCall(message.getSender(), message.getApiKey(), message.getSession(), m);
				// processMessage receives two arguments: the subject and the raw parameters of the
				// message.
				result = ReflectionServices.invokeMethod(m, this, new InnerList(msg, message.getParameters())
					.asArray());
			}
			// A null result becomes NULL_ANSWER only when the invoked method carries
			// NullResponseAllowed; for the generic path that is processMessage.
			return (result != null ? result : m.getAnnotation(NullResponseAllowed.class) != null ? BrillienServices.NULL_ANSWER : null);
		} catch (BrillienException be) {
			throw be;
		} catch (Throwable t) {
			// Any non-Brillien failure, including authorization or reflection errors, surfaces
			// with code -32099.
			throw new BrillienException(-32099, t);
		}
	}

	@Override
	protected Object invokeResultProcessor(BrillienCommunication message) throws BrillienException {
		try {
			String msg = getSubject(message);
			Method m = ReflectionServices.getMethod(this.getClass(), msg);
			// An answer to an asynchronous request closes that communication, which for an
			// indispensable flow lowers the pending counter before the termination check.
			if (message.getOriginalType() == Communication.TYPE_AGET) report(BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);
			Object o = null;
			if (m != null) {
				authorizeCall(message.getSender(), message.getApiKey(), message.getSession(), m);
				Object response = null;
				try {
					// The response is mapped to the type of the processor's first parameter and
					// passed as its only argument.
					response = message.acquireResponse(m.getParameterTypes()[0]);
				} catch (BrillienException be) {
					throw new BrillienException(be.getErrorCode(), "Cannot map parameters. " + be.getMessage(),
						be.getValue());
				} catch (Throwable t) {
					throw new BrillienException("Cannot map parameters", t);
				}
				validateMessage(response);
				o = ReflectionServices.invokeMethodALike(m, this, new Object[] { response });
			} else {
				if (this.getPresenceManager().isStrait())
					throw new BrillienException(-32600, "Wrong message processor has been invoked.", msg);
				m = ReflectionServices.getMethod(this.getClass(), "processMessage");
				// Are authorized to invoke the focused processor? (Generic message processor)
				authorizeCall(message.getSender(), message.getApiKey(), message.getSession(), m);
				o = ReflectionServices.invokeMethod(m, this, new InnerList(msg, new Object[] { message.getResponse() })
					.asArray());
			}

			// Unlike requests, any processed result ends the flow once nothing is pending and it
			// is not suspended, whether or not an Activate method started it.
			if (!isWaitingForResponse() && !suspended) terminate();
			return o;
		} catch (BrillienException be) {
			throw be;
		} catch (Throwable t) {
			throw new BrillienException(-32099, t);
		}
	}

	@Override
	public Object errorReceived(BrillienCommunication message) throws BrillienException {
		// The error is logged and returned as a BrillienError value rather than thrown; the
		// response is cast to String as the error text.
		exceptionLog(this.getClass().getName(), "errorReceived",
			new BrillienException((String) message.getResponse()));
		if (message.getOriginalType() == Communication.TYPE_AGET) report(this, BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);
		return new BrillienError(message.getErrorCode(), (String) message.getResponse(), message.getErrorValue());
	}

	/**
	 * Maps each current state's name to its class name, so states can be rebuilt by class later.
	 */
	protected HashMap<String, String> defineStateSpace() {
		HashMap<String, String> space = new HashMap<String, String>();
		for (State state : getActualStates())
			space.put(state.getName(), state.getClass().getName());
		return space;
	}

	@SuppressWarnings("unchecked")
	protected void restoreStateSpace(HashMap<String, String> stateSpace) throws BrillienException {
		for (String name : stateSpace.keySet()) {
			State s;
			try {
				s = ((Class<State>) this.getClass().getClassLoader().loadClass(stateSpace.get(name)))
					.newInstance();
				s.setName(name);
				addState(s);
			} catch (Exception e) {
				throw new BrillienException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Hook for subclasses to add their own entries when the state space is saved; empty here.
	 */
	protected void expandStateSpace(HashMap<String, Object> space) {
	}

	/**
	 * Hook for subclasses to read their own entries back after restore; empty here.
	 */
	protected void recollectStateSpace(HashMap<String, Object> space) {
	}

	@Override
	public HashMap<String, Object> getStateSpace() {
		HashMap<String, Object> space = new HashMap<String, Object>();
		// Runs before the fixed keys are written, so a subclass entry named
		// "pendingAsyncCommunications" or "states" is overwritten.
		expandStateSpace(space);
		space.put("pendingAsyncCommunications", pendingAsyncCommunications);
		space.put("states", defineStateSpace());
		return space;
	}

	@Override
	public void setStateSpace(HashMap<String, Object> stateSpace) throws BrillienException {
		// The counter is accepted as Long or Integer; any other type throws ClassCastException and
		// a missing key throws NullPointerException.
		pendingAsyncCommunications =
			(stateSpace.get("pendingAsyncCommunications") instanceof Long ?
				((Long) stateSpace.get("pendingAsyncCommunications")).intValue() :
				((Integer) stateSpace.get("pendingAsyncCommunications")).intValue());
		restoreStateSpace((HashMap<String, String>) stateSpace.get("states"));
		// Subclass entries are read last, after the counter and states are back.
		recollectStateSpace(stateSpace);
	}

	public boolean equals(Flow flow) {
		return (this.flowID != null && flow != null && flow.getFlowID() != null && this.flowID.equals(flow.getFlowID()));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Flow ? equals((Flow) o) : false;
	}

	/**
	 * True when the parent is the services or supreme flow; reports stop below such a parent.
	 */
	protected boolean isRoot() {
		if (flow != null &&
			(flow.equals(BrillienServices.SERVICES_FLOW) || flow.equals(BrillienServices.SUPREME_FLOW)))
			return true;
		return false;
	}

	@Override
	protected void report(String message, List<Object> params) {
		report(this, message, params);
	}

	protected void innerReport(Presence reporter, String message, List<Object> params) {
		// Other messages keep their original reporter when passed up, while async counts are
		// forwarded under this flow's name.
		if (flow != null && !isRoot()) flow.report(reporter, message, params);
	}

	@Override
	public void report(Presence reporter, String message) {
		report(reporter, message, null);
	}

	@Override
	public void report(Presence reporter, String message, List<Object> params) {
		// An indispensable flow counts "NAC" and "CAC" itself. Any other flow forwards them to its
		// parent under its own name, unless it has no parent or the parent is root.
		if (message.equals(BrillienServices.REPORT_NEW_ASYNC_COMMUNICATION)) {
			if (indispensable)
				pendingAsyncCommunications++;
			else if (flow != null && !isRoot()) flow.report(this, message, params);
		} else if (message.equals(BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION)) {
			if (indispensable)
				pendingAsyncCommunications--;
			else if (flow != null && !isRoot()) flow.report(this, message, params);
		} else
			innerReport(reporter, message, params);
	}

	@SuppressWarnings("unchecked")
	public <T> T getFlowResult() {
		return (T) result;
	}

	public void setFlowResult(Object result) {
		this.result = result;
	}

	@Override
	public BrillienCommunication getActivationData() {
		return activationData;
	}

	@Override
	public void activate(BrillienCommunication c, Long timeout) throws BrillienException {
		// A flow can be activated once; FlowServices is told of the start only on that first call.
		if (activationData != null)
			throw new BrillienException("Flow already started.");
		else {
			activationData = c;
			FlowServices.flowStarted(this, timeout, c);
		}
	}

	public void oppress(String message) throws BrillienException {
		log("Oppression in progress..." + this.getFlowID(),
			new InnerList(getFlowID(), getName(), message));
		// The error state is added and then renamed with the cause, so the cause shows up in the
		// flow's error states.
		addState(defaultErrorState);
		defaultErrorState.setName(message);
		passivateUnitMessaging();
	}

	public void terminate() throws BrillienException {
		log("Termination in progress..." + this.getFlowID(),
			new InnerList(getFlowID(), getName()));
		// Entering the exit state is what later makes passivateUnitAll close the flow instead of
		// rolling it back.
		addState(defaultExitState);
		passivateUnitMessaging();
	}

	@Override
	public boolean isSuspended() {
		return suspended;
	}

	public void suspend() throws BrillienException {
		log("Marked as suspended:" + this.getFlowID(),
			new InnerList(getFlowID(), getName()));
		// The flag is set before messaging is passivated, so isSuspended and passivateUnitAll
		// already see it.
		suspended = true;
		passivateUnitMessaging();
	}

	@Override
	public void revivified() throws BrillienException {
		// Clears the flag before reactivating messaging, undoing suspend.
		suspended = false;
		activateUnitMessaging();
	}

	@Override
	protected State getDefaultState() {
		return defaultInitState;
	}

	@Override
	public void passivateUnitAll() throws BrillienException {
		super.passivateUnitAll();
		// Suspension wins over an exit state; a flow neither suspended nor exited is rolled back
		// with its error states as the reason.
		if (suspended)
			FlowServices.suspendFlow(this);
		else if (isUnitInExitState())
			FlowServices.closeFlow(this);
		else
			FlowServices.rollbackFlow(this, "ERROR States:" + printUnitErrorStates());
	}

	@Override
	protected void log(String message, List parameters) {
		// Messages ending in " report" are dropped, keeping report traffic out of the log.
		if (message.endsWith(" report")) return;
		super.log(message, parameters);
	}

	@Override
	protected void systemlog(String message, List parameters) {
		if (message.endsWith(" report")) return;
		super.systemlog(message, parameters);
	}

	@Override
	public void retrieveUnit() throws BrillienException {
		// The supreme and services flows are never retrieved; the attempt is only logged as an
		// exception.
		if (equals(BrillienServices.SUPREME_FLOW) || equals(BrillienServices.SERVICES_FLOW))
			exceptionLog(SuperFlow.class.getName(), "retrieveUnit", new BrillienException(
				"Only non-system-level flows can be retrieved!"));
		else
			super.retrieveUnit();
	}

	@Override
	protected void innerChangeState(State from, State to) throws BrillienException {
		super.innerChangeState(from, to);
		// FlowServices is told after every state change.
		FlowServices.flowChagedState(this);
	}

	@Override
	public boolean isWaitingForResponse() {
		// Waiting also covers open asynchronous communications counted by an indispensable flow.
		return super.isWaitingForResponse() || pendingAsyncCommunications > 0;
	}

	@Override
	protected Flow getFlowToReport() {
		return this;
	}

	@Override
	protected Connection getConnection(String dataSourceName, boolean autocommit, int isolation)
		throws BrillienException {
		// Connections are drawn through TransactionServices bound to this flow rather than
		// straight from a data source.
		return TransactionServices.getConnection(this, dataSourceName, autocommit, isolation);
	}

	@Override
	public void reset() {
		// Clears everything the flow carries so the instance can start over with a fresh ID and no
		// activation.
		super.reset();
		pendingAsyncCommunications = 0;
		indispensable = false;
		suspended = false;
		flowID = null;
		fXid = null;
		activationData = null;
		result = null;
	}

}
