/*
 * Contract for the unit that serves one presence class at one API version. initPresenceManager
 * binds the name, class and version, and the getters expose these with the class's settings.
 * getInstance hands out instances, found from a caller or a flow ID, and retrieveReference takes
 * them back. The manager is also linked to its presence board and exposes a mediator.
 */
package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.Mediator;

import java.util.Map;
import java.util.logging.Level;

/**
 * Creates, hands out and takes back the instances of one presence class in one API version.
 */
public interface PresenceManager <P extends Presence, C extends Communication> extends Unit<P, C, Object>, PresenceServiceDescriptor {

    /**
     * The presenceName, presenceClass and apiVersion given here are what getPresenceClass and
     * getPresenceApiVersion describe.
     */
    public void initPresenceManager(String presenceName, Class<P> presenceClass, String apiVersion) throws BrillienException;

    /**
     * Period in milliseconds, -1 for none, as with PresenceService.timeMeasure.
     */
    public void setPresenceTimeMeasure(long timeMeasure);
    public void setPresencePeriodical(boolean periodical);

    public boolean isStrait();
    public String getFlowIDPrefix();
    public int getLogType();
    /**
     * PresenceService.logLevel names one of the java.util.logging.Level fields as a string.
     */
    public Level getLogLevel();
    /**
     * 0 resident, 1 consonant, 2 sparkle.
     */
    public int getManagementType();

    public boolean isSSOProtected();
    public boolean isApiKeyProtected();
    public String getSSOPresenceName();

    public void setParameters(Map<String, Object> parameters);

    public ClassLoader getClassLoader();
    public void setClassLoader(ClassLoader classLoader);

    public Class<P> getPresenceClass();
    public String getPresenceApiVersion();

    public P getInstance(Presence caller) throws BrillienException;
    public P getInstance(Presence caller, String name) throws BrillienException;
    public P getInstance(String flowID) throws BrillienException;
    public P getInstance(String flowID, String name) throws BrillienException;

    /**
     * Takes back an instance obtained from getInstance.
     */
    public void retrieveReference(P presence) throws BrillienException;

    /**
     * Registers message as sent within the communication shared (which may be null).
     */
    public void markMessageToSend(C shared, C message);

    public void setPresenceBoard(PresenceBoard presenceBoard);

    public Mediator getMediator();
}
