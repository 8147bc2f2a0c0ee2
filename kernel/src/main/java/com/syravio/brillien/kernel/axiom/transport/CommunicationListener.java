package com.syravio.brillien.kernel.axiom.transport;

import com.syravio.brillien.kernel.BrillienException;

public interface CommunicationListener <T> {
    /**
     * Called with each message of type T; may throw BrillienException.
     */
    public void received(T message) throws BrillienException;
}
