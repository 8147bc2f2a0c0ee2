package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.component.CharacteristicFunction;
import com.syravio.brillien.kernel.axiom.transport.Communication;

import java.util.Collection;

/**
 * A set of presences of type S and of sub-units; the Unit methods act on the whole set.
 */
public interface Unit <S extends Presence, C extends Communication, R> extends Presence<C, R> {

    /**
     * The membership test of this unit.
     */
    public <T> void setCharacteristicFunction(CharacteristicFunction<S, C, T> characteristicFunction);

    public Collection<Unit> getSubUnits();
    public Unit<S, C, R> addSubUnit(Unit unit) throws BrillienException;
    public Unit<S, C, R> addSubUnits(Iterable<Unit> units) throws BrillienException;

    public Collection<S> getPresences();

    /**
     * Returns when p may belong to this unit and to every unit above it, throws otherwise.
     */
    public void scrutinise(Presence p) throws BrillienException;

    public void addPresence(S presence) throws BrillienException;
    public void addPresences(Iterable<S> presences) throws BrillienException;

    public Unit<S, C, R> complement(Unit<S, C, R> unit) throws BrillienException;
    public boolean isSubSet(Unit unit);

    public void communicationUnitReceived(C message) throws BrillienException;

    public void retrieveUnit() throws BrillienException;

    public boolean hasUnitActivity();

    public void activateUnitMessaging() throws BrillienException;
    public void passivateUnitMessaging() throws BrillienException;
    public void activateUnitCallable() throws BrillienException;
    public void passivateUnitCallable() throws BrillienException;
    public void passivateUnitAll() throws BrillienException;

    public String printUnitErrorStates();
    public boolean isUnitInValidStates();
    public boolean isUnitInExitState();
    public boolean isUnitWaitingForResponse();
}
