package com.syravio.brillien.kernel.axiom.atomic.component;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.transport.Communication;

public interface EquivalenceRelation <S extends Presence, C extends Communication, R> {

    /**
     * True when a and b fall into the same class.
     */
    public boolean isEquivalent(Presence a, Presence b) throws BrillienException;
}
