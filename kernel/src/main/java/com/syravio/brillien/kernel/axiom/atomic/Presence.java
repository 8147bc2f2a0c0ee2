package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.brillien.kernel.axiom.scheduling.CronPattern;
import com.syravio.brillien.kernel.axiom.transport.Communication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The atomic component: a named, versioned entity living in a flow, reached through
 * communications of type C; call() is its scheduled work giving R.
 */
public interface Presence <C extends Communication, R> extends Callable<R> {

    public String getName();
    public void setName(String name);

    public void setApiVersion(String apiVersion);

    public void setPresenceManager(PresenceManager presenceManager);

    public Flow getFlow();
    public String getFlowID();
    /**
     * A null flow is ignored.
     */
    public void setFlow(Flow flow) throws BrillienException;

    /**
     * Back-links to the units holding this presence.
     */
    public void addSuperUnits(Unit... units) throws BrillienException;
    public void removeSuperUnits(Unit... units) throws BrillienException;

    /**
     * Gives this instance back to its manager.
     */
    public void retrieve() throws BrillienException;

    public void activateAll() throws BrillienException;
    public void passivateAll() throws BrillienException;

    /**
     * Scheduling of call(): a period in milliseconds (-1 for none), a cron pattern, and whether it
     * repeats.
     */
    public void setAspirationTimeMeasure(long timeMeasure);
    public void setAspirationPattern(CronPattern cronPattern);
    public void setAspirationPeriodical(boolean periodical);

    public void reset();

    /**
     * Called once the presence has been activated.
     */
    public void plan() throws BrillienException;

    public void activateCallable() throws BrillienException;
    public void passivateCallable() throws BrillienException;
    public boolean hasActivity();

    /**
     * Entry points of incoming requests/results and of errors; the return value is the answer.
     */
    public Object communicationReceived(C message) throws BrillienException;
    public Object errorReceived(C message) throws BrillienException;

    public void activateMessaging() throws BrillienException;
    public void passivateMessaging() throws BrillienException;

    public String printErrorStates();
    public boolean isInValidStates();
    public boolean isInExitState();

    public void setStateDivision(StateDivision stateDivision);

    public C sendGet(String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException;
    public C sendGet(long timeout, String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException;

    public void sendResponse(C request, Object response) throws BrillienException;
    public void sendError(C request, String message) throws BrillienException;
    public void sendError(C request, int errorCode, String message) throws BrillienException;
    public void sendError(C request, int errorCode, String message, Object value) throws BrillienException;

    public C sendUnitGet(String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException;
    public C sendUnitGet(int timeout, String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException;

    public boolean isWaitingForResponse();

    /**
     * Description of the services (message processors) of the presence.
     */
    public boolean hasMessageProcessorReturnValue(String messageProcessorName) throws BrillienException;
    public List<String> getMessageProcessorParameterTypes(String messageProcessorName) throws BrillienException;
    public List<String> getMessageProcessorParameterNames(String messageProcessorName) throws BrillienException;
    public Map<String, Map<String, String>> getInterface() throws BrillienException;

    /**
     * The object shared under the key in the enclosing contexts.
     */
    public <S> S getSharing(Object key);
}
