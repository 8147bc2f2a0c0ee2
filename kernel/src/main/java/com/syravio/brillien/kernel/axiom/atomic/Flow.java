package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;

import java.util.HashMap;
import java.util.List;

/**
 * A context identified by a flow ID, started by an activation communication; indispensable flows
 * are kept on the flow board and can be suspended and revived.
 */
public interface Flow <P extends Presence, C extends Communication, R> extends Context<P, C, R> {

    public Flow<P, C, R> setFlowID(String flowID);

    public boolean isIndispensable();
    public void setIndispensable(boolean indispensable);

    public HashMap<String, Object> getStateSpace();
    public void setStateSpace(HashMap<String, Object> stateSpace) throws BrillienException;

    public boolean isSuspended();
    public void revivified() throws BrillienException;

    /**
     * A reporter's event, passed to the flow and up to its parents.
     */
    public void report(Presence reporter, String message);
    public void report(Presence reporter, String message, List<Object> params);

    public C getActivationData();
    /**
     * Starts the flow with the given communication; timeout in milliseconds, -1 for none.
     */
    public void activate(C activationData, Long timeout) throws BrillienException;
}
