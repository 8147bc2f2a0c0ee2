package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.Mediator;

import java.util.Collection;

/**
 * One board per presence name: holds its presence managers by API version and the mediator they
 * communicate through.
 */
public interface PresenceBoard <C extends Communication> extends Unit<PresenceManager, C, Object> {

    public void markMessageToSend(C shared, C message);

    public Mediator getMediator();

    /**
     * The manager of the given version; null asks for the default one.
     */
    public PresenceManager getPresenceManager(String apiVersion) throws BrillienException;
    public Collection<String> getVersions();

    public void activatePresenceBoard() throws BrillienException;
    public void publishPresenceManager(String presenceName, PresenceManager presenceManager, Class presenceClass, String apiVersion) throws BrillienException;
    public void revokePresenceManager(String apiVersion) throws BrillienException;
}
