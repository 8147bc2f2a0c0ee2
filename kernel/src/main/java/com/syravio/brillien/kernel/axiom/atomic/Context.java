package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.axiom.transport.Communication;

/**
 * A unit whose members share objects: each sharing is registered by a presence under a key.
 */
public interface Context <P extends Presence, C extends Communication, R> extends Unit<P, C, R> {

    public <T> void registerSharing(Presence presence, Object key, T object);
    public void removeSharing(Presence presence, Object key);
    public boolean hasSharing(Presence presence, Object key);
    public <S> S getSharing(Presence presence, Object key);
}
