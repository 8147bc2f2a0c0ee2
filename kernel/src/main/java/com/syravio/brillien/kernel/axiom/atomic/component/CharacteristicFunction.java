package com.syravio.brillien.kernel.axiom.atomic.component;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.transport.Communication;

public interface CharacteristicFunction <S extends Presence, C extends Communication, T> {

    /**
     * Membership test of a unit: returns when p belongs to it, throws when p is rejected.
     */
    public void inspect(Presence p) throws BrillienException;
}
