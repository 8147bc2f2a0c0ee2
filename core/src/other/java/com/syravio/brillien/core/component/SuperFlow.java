/*
 * Runs a flow: a context that dispatches each incoming message by its subject to a method of the
 * same name, found by reflection, or to processMessage when no such method exists. A handler
 * annotated @Activate first calls activate, which records the activation data and registers the
 * start with FlowServices, and it may schedule a timeout check. After a request or result is
 * handled, a flow that awaits no response and is not suspended is terminated or oppressed, which
 * adds an exit or error state and passivates messaging. passivateUnitAll then asks FlowServices to
 * suspend, close or roll back the flow. Indispensable flows count their own pending async
 * communications, while other flows forward those reports to a non-root parent; getStateSpace and
 * setStateSpace save and restore that counter and the state classes.
 */
package com.syravio.brillien.core.component;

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

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@Consonant(flowIDPrefix = "SuperFlow")
@PresenceService(logLevel = "CONFIG")
public class SuperFlow<P extends Presence, R> extends AbstractContext<P, R> implements Flow<P, BrillienCommunication, R>
{
    /**
     * Sole basis of equality: two flows are equal only when both IDs are non-null and match. reset
     * clears it.
     */
    protected String flowID;
    protected FXID fXid;
    /**
     * When true, reports of new and closed async communications change pendingAsyncCommunications
     * here instead of travelling to the parent flow.
     */
    protected boolean indispensable;
    /**
     * Set by suspend and cleared by revivified. While it is true, both processors skip automatic
     * termination, and passivateUnitAll suspends the flow instead of closing it.
     */
    protected boolean suspended;
    /**
     * Read through getFlowResult; in this class it is written only by setFlowResult and reset.
     */
    protected Object result;
    /**
     * Non-null once activate has run, and a second activate then throws, so it also marks the flow
     * as started.
     */
    protected BrillienCommunication activationData;
    /**
     * Open async communications of an indispensable flow; any positive value keeps
     * isWaitingForResponse true and so holds back automatic termination.
     */
    protected int pendingAsyncCommunications;

    public SuperFlow()
    {
        super();
    }

    /**
     * Public constructor to extend a superflow.
     *
     * @param flowID the flowID
     */
    public SuperFlow(String flowID)
    {
        this(flowID, null);
    }

    /**
     * Links this flow to the parent through setFlow. A failure is only logged, so the object is
     * still built, with no parent set.
     */
    protected SuperFlow(String flowID, Flow parentFlow)
    {
        super();
        this.flowID = flowID;

        try
        {
            setFlow(parentFlow);
        }
        catch (BrillienException e)
        {
            exceptionLog("Superflow", "constructor", e);
        }
    }

    /**
     * Null is ignored and any current parent stays. The parent is told about this sub-unit first,
     * so if addSubUnits throws, the flow field keeps its old value.
     */
    public void setFlow(Flow flow) throws BrillienException
    {
        if (flow != null)
        {
            flow.addSubUnits(this);
            this.flow = flow;
        }
    }

    public boolean isIndispensable()
    {
        return indispensable;
    }

    public void setIndispensable(boolean indispensable)
    {
        this.indispensable = indispensable;
    }

    public String getFlowID()
    {
        return flowID;
    }

    public Flow<P, BrillienCommunication, R> setFlowID(String flowID)
    {
        this.flowID = flowID;
        return this;
    }

    public FXID getFXid()
    {
        return fXid;
    }

    public void setFXid(FXID fXid)
    {
        this.fXid = fXid;
    }

    /**
     * The message processor of the flow. {@inheritDoc}
     */

    @Override
    protected Object invokeRequestProcessor(BrillienCommunication message) throws BrillienException
    {
        try
        {
            // The subject selects the handler, a method of that name on the runtime class. When
            // none is found, the generic processMessage receives the subject together with the raw
            // parameters.
            String msg = getSubject(message);
            Method m = ReflectionServices.getMethod(this.getClass(), msg);
            Object result = null;

            if (m != null)
            {
                // Authorization is checked against the resolved method before anything else runs,
                // activation included.
                authorizeCall(message.getSender(), message.getSession(), m);

                if (m.getAnnotation(Activate.class) != null)
                {
                    Activate act = m.getAnnotation(Activate.class);
                    ReflectionServices.getMethod(this.getClass(), "activate");
                    // An @Activate handler starts the flow first, passing the annotation's
                    // timeout, where -1 means none. activate throws if the flow was already
                    // started.
                    ReflectionServices.invokeMethodALike("activate", this, message, act.timeout() != -1 ? act.timeout() : -1);

                    if (act.timeout() != -1)
                    {
                        // With a timeout, a one-shot check runs after that many milliseconds on
                        // the shared scheduler. For example, timeout 5000 checks five seconds
                        // later and calls aspirationTimeIsUp if the flow is not in an exit state
                        // or is still waiting for a response.
                        ThreadServices.getStpe().schedule(new Runnable()
                        {
                            public void run()
                            {
                                if (!isUnitInExitState() || isUnitWaitingForResponse())
                                    aspirationTimeIsUp();
                            }
                        }, act.timeout(), TimeUnit.MILLISECONDS);
                    }
                }

                String cause = null;

                try
                {
                    Object[] parameters = null;

                    try
                    {
                        // Parameters are converted to the handler's declared parameter types, and
                        // any conversion failure is reported as a single BrillienException
                        // carrying the cause.
                        parameters = message.acquireParameters(m.getParameterTypes());
                    }
                    catch (Throwable t)
                    {
                        throw new BrillienException("Cannot map parameters", t);
                    }

                    validateMessage(parameters);
                    result = ReflectionServices.invokeMethodALike(m, this, parameters);
                }
                catch (Throwable t)
                {
                    // The message is kept so the finally block can choose oppress over terminate,
                    // and the original throwable still propagates. A throwable whose message is
                    // null leaves cause null, so the flow is terminated rather than oppressed.
                    cause = t.getMessage();
                    throw t;
                }
                finally
                {
                    // Only @Activate handlers close the flow here, and only when no response is
                    // awaited and the flow is not suspended. A failure ends in the error state
                    // through oppress, and success ends in the exit state through terminate.
                    if (m.getAnnotation(Activate.class) != null && !isWaitingForResponse() && !suspended)
                    {
                        if (cause != null)
                            oppress(cause);
                        else
                            terminate();
                    }
                }
            }
            else
            {
                m = ReflectionServices.getMethod(this.getClass(), "processMessage");
                authorizeCall(message.getSender(), message.getSession(), m);

                // processMessage is given the subject and the message parameters, combined by
                // InnerList into one argument array.
                result = ReflectionServices.invokeMethodALike(m
                        , this
                        , new InnerList(msg, message.getParameters()).asArray()
                );
            }

            // A null result becomes BrillienServices.NULL_ANSWER when the invoked method carries
            // @NullResponseAllowed; in the fallback branch that method is processMessage itself.
            return result != null ? result : m.getAnnotation(NullResponseAllowed.class) != null ? BrillienServices.NULL_ANSWER : null;
        }
        catch (BrillienException be)
        {
            // BrillienException passes through unchanged, and any other throwable is wrapped, so
            // callers see only BrillienException.
            throw be;
        }
        catch (Throwable t)
        {
            throw new BrillienException(t);
        }
    }


    /**
     * The result processor of the flow. {@inheritDoc}
     */

    @Override
    protected Object invokeResultProcessor(BrillienCommunication message) throws BrillienException
    {
        try
        {
            String msg = getSubject(message);
            Method m = ReflectionServices.getMethod(this.getClass(), msg);

            // A reply to an asynchronous get closes one pending communication. For an
            // indispensable flow this lowers its own counter before the handler runs, which can
            // let the termination check below pass.
            if (message.getOriginalType() == Communication.TYPE_AGET)
                report(BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);

            Object o = null;

            if (m != null)
            {
                authorizeCall(message.getSender(), message.getSession(), m);

                Object response = null;

                try
                {
                    // The response is mapped to the type of the handler's first parameter. A
                    // handler with no parameters therefore fails with "Cannot map parameters".
                    response = message.acquireResponse(m.getParameterTypes()[0]);
                }
                catch (Throwable t)
                {
                    throw new BrillienException("Cannot map parameters", t);
                }

                validateMessage(response);
                o = ReflectionServices.invokeMethodALike(m, this, response);
            }
            else
            {
                m = ReflectionServices.getMethod(this.getClass(), "processMessage");
                authorizeCall(message.getSender(), message.getSession(), m);

                // processMessage is given the subject and the single response value as its
                // arguments.
                o = ReflectionServices.invokeMethodALike(m
                        , this
                        , new InnerList(msg, new Object[]{message.getResponse()}).asArray()
                );
            }

            // Unlike the request path, this applies to every handler, annotated or not. An
            // exception from the handler skips this check.
            if (!isWaitingForResponse() && !suspended)
                terminate();

            return o;
        }
        catch (BrillienException be)
        {
            throw be;
        }
        catch (Throwable t)
        {
            throw new BrillienException(t);
        }
    }

    /**
     * The error processor of the flow. {@inheritDoc}
     */

    @Override
    public Object errorReceived(BrillienCommunication message) throws BrillienException
    {
        // The response is expected to hold the error text, which is logged as an exception and not
        // thrown. The return value is ERROR_ANSWER concatenated with the string form of the
        // message.
        exceptionLog(this.getClass().getName(), "errorReceived", new BrillienException((String) message.acquireResponse()));

        if (message.getOriginalType() == Communication.TYPE_AGET)
            report(this, BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION);

        return BrillienServices.ERROR_ANSWER + message;
    }

    protected HashMap<String, String> defineStateSpace()
    {
        // Maps each current state's name to its class name so restoreStateSpace can rebuild it.
        // Two states with the same name keep only the class of the last one.
        HashMap<String, String> space = new HashMap();

        for (State state : getActualStates())
            space.put(state.getName(), state.getClass().getName());

        return space;
    }

    protected void restoreStateSpace(HashMap<String, String> stateSpace) throws BrillienException
    {
        for (String name : stateSpace.keySet())
        {
            try
            {
                // Each state is loaded with this class's loader and built through its no-argument
                // constructor, then renamed to the saved key. The first failure stops the loop,
                // and states already added stay.
                State s = (State) this.getClass().getClassLoader().loadClass(stateSpace.get(name)).newInstance();
                s.setName(name);
                addState(s);
            }
            catch (Exception e)
            {
                throw new BrillienException(e.getMessage(), e);
            }
        }
    }

    /**
     * Subclass hook. It runs before the base keys are written, so a subclass entry named
     * "pendingAsyncCommunications" or "states" is overwritten.
     */
    protected void expandStateSpace(HashMap<String, Object> space)
    {
    }

    /**
     * Subclass hook, called last in setStateSpace, after the counter and the states have been
     * restored.
     */
    protected void recollectStateSpace(HashMap<String, Object> space)
    {
    }

    public HashMap<String, Object> getStateSpace()
    {
        HashMap<String, Object> space = new HashMap();

        expandStateSpace(space);

        space.put("pendingAsyncCommunications", pendingAsyncCommunications);
        space.put("states", defineStateSpace());

        return space;
    }

    public void setStateSpace(HashMap<String, Object> stateSpace) throws BrillienException
    {
        // A Long is narrowed with intValue, and any other value is cast to int, so a missing key
        // or another numeric type fails here.
        this.pendingAsyncCommunications = stateSpace.get("pendingAsyncCommunications") instanceof Long ? ((Long) stateSpace.get("pendingAsyncCommunications")).intValue() : (int) stateSpace.get("pendingAsyncCommunications");
        restoreStateSpace((HashMap) stateSpace.get("states"));
        recollectStateSpace(stateSpace);
    }

    public boolean equals(Flow flow)
    {
        // A flow without an ID is never equal to anything, itself included.
        return this.flowID != null
                && flow != null
                && flow.getFlowID() != null
                && this.flowID.equals(flow.getFlowID());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Flow && equals((Flow) o);
    }

    protected boolean isRoot()
    {
        // The flow is root when its parent equals the services flow or the supreme flow. For a
        // SuperFlow parent that comparison reduces to flow IDs.
        if (flow != null
                && (flow.equals(BrillienServices.SERVICES_FLOW)
                || flow.equals(BrillienServices.SUPREME_FLOW))
                )
            return true;
        else
            return false;
    }

    @Override
    protected void report(String message, Object... params)
    {
        // Reports raised by this flow's own code name the flow itself as the reporter.
        report(this, message, params);
    }

    protected void innerReport(Presence reporter, String message, Object... params)
    {
        // Root and parentless flows stop propagation, so reports never reach the system-level
        // flows.
        if (flow != null && !isRoot())
            flow.report(reporter, message, params);
    }

    /**
     * An indispensable flow counts "NAC" and "CAC" itself. A non-indispensable, non-root flow
     * forwards them to its parent, if it has one, with itself as the reporter. Every other
     * message is forwarded with the original reporter.
     */
    @Override
    public void report(Presence reporter, String message, Object... params)
    {
        if (message.equals(BrillienServices.REPORT_NEW_ASYNC_COMMUNICATION))
        {
            // For example, an indispensable flow that receives two new-communication reports and
            // one closed report holds 1 and still counts as waiting.
            if (indispensable)
                pendingAsyncCommunications++;
            else if (flow != null && !isRoot())
                flow.report(this, message, params);
        }
        else if (message.equals(BrillienServices.REPORT_CLOSED_ASYNC_COMMUNICATION))
        {
            if (indispensable)
                pendingAsyncCommunications--;
            else if (flow != null && !isRoot())
                flow.report(this, message, params);
        }
        else
            innerReport(reporter, message, params);
    }

    public <T> T getFlowResult()
    {
        return (T) result;
    }

    public void setFlowResult(Object result)
    {
        this.result = result;
    }

    public BrillienCommunication getActivationData()
    {
        return activationData;
    }

    public void activate(BrillienCommunication c, Long timeout) throws BrillienException
    {
        // Rejects a second start even when the activation data is identical; only reset clears the
        // marker.
        if (activationData != null)
            throw new BrillienException("Flow already started.");

        this.activationData = c;
        FlowServices.flowStarted(this, timeout, c);
    }

    public void oppress(String message) throws BrillienException
    {
        log("Oppression in progress..." + getFlowID(), getFlowID(), getName(), message);

        // The error state is added and then renamed to the cause text, so defaultErrorState
        // carries that message as its name.
        addState(defaultErrorState);
        defaultErrorState.setName(message);

        passivateUnitMessaging();
    }

    public void terminate() throws BrillienException
    {
        log("Termination in progress..." + getFlowID(), getFlowID(), getName());

        addState(defaultExitState);

        passivateUnitMessaging();
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    public void suspend() throws BrillienException
    {
        log("Marked as suspended:" + getFlowID(), getFlowID(), getName());

        // The flag is set before passivation so that passivateUnitAll, if it is reached, suspends
        // the flow in FlowServices instead of closing it or rolling it back.
        suspended = true;

        passivateUnitMessaging();
    }

    public void revivified() throws BrillienException
    {
        suspended = false;

        activateUnitMessaging();
    }

    protected State getDefaultState()
    {
        return defaultInitState;
    }

    @Override
    public void passivateUnitAll() throws BrillienException
    {
        super.passivateUnitAll();

        // The outcome is checked in order: suspended first, then a close when the flow is in an
        // exit state. Anything else is rolled back with its error states listed.
        if (suspended)
            FlowServices.suspendFlow(this);
        else if (isUnitInExitState())
            FlowServices.closeFlow(this);
        else
            FlowServices.rollbackFlow(this, "ERROR States:" + printUnitErrorStates());
    }

    protected void log(String message, String... parameters)
    {
        // For flows, messages ending in " report" are dropped so that report traffic stays out of
        // the log.
        if (message.endsWith(" report"))
            return;

        super.log(message, parameters);
    }

    @Override
    public void retrieveUnit() throws BrillienException
    {
        // System-level flows, matched by flow ID, are never retrieved; the attempt is logged as an
        // exception, not thrown.
        if (!equals(BrillienServices.SUPREME_FLOW)
                && !equals(BrillienServices.SERVICES_FLOW)
                )
            super.retrieveUnit();
        else
            exceptionLog(SuperFlow.class.getName(), "retrieveUnit", new BrillienException("Only non-system-level flows can be retrieved!"));
    }

    @Override
    protected void innerChangeState(State from, State to) throws BrillienException
    {
        super.innerChangeState(from, to);
        // Every state change is pushed to FlowServices after the base class has applied it.
        FlowServices.flowChagedState(this);
    }

    @Override
    public boolean isWaitingForResponse()
    {
        // Pending async communications count as waiting, which blocks automatic termination in
        // both processors.
        return super.isWaitingForResponse() || pendingAsyncCommunications > 0;
    }

    @Override
    protected Flow getFlowToReport()
    {
        // A flow reports as itself rather than through an enclosing flow.
        return this;
    }

    @Override
    protected Connection getConnection(String dataSourceName, boolean autocommit, int isolation) throws BrillienException
    {
        // Connections are obtained from TransactionServices and tied to this flow.
        return TransactionServices.getConnection(this, dataSourceName, autocommit, isolation);
    }

    @Override
    public void reset()
    {
        // Clears every field this class adds, after the base reset. With activationData null
        // again, the reset object can be activated anew.
        super.reset();
        this.pendingAsyncCommunications = 0;
        this.indispensable = false;
        this.suspended = false;
        this.flowID = null;
        this.fXid = null;
        this.activationData = null;
        this.result = null;
    }

}
