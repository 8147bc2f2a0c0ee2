/*
 * Groups members into a unit of two concurrent queues, one of child units and one of presences,
 * and keeps both sides linked: each add calls addSuperUnits on the member and each remove calls
 * removeSuperUnits. A presence must pass scrutinise, which runs this unit's characteristic
 * function and then every super-unit's check, before it is linked or queued. The set operations
 * (subset, union, intersect, complement, symmetric difference) build a new unit from the presence
 * manager for the same flow ID. Lifecycle, state and message calls fan out to presences first and
 * then recurse into sub-units. The queues and the function are only assigned in reset within this
 * class.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.characteristicFunction.NullCharacteristicFunction;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.atomic.Unit;
import com.syravio.brillien.kernel.axiom.atomic.component.CharacteristicFunction;
import com.syravio.brillien.kernel.axiom.atomic.component.EquivalenceRelation;
import com.syravio.brillien.kernel.axiom.atomic.component.OrderRelation;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SuperUnit<S extends Presence, R> extends SuperPresence<R> implements Unit<S, BrillienCommunication, R>
{

  /**
   * Child units, matched by equals. Add methods block duplicates with contains, which scans the
   * whole queue. The concurrent queue lets loops here run while other threads change membership.
   */
  protected ConcurrentLinkedQueue<Unit> subUnits;

  /**
   * Member presences. They are admitted only through addPresence or addPresences, so each one
   * queued through those methods has passed scrutinise.
   */
  protected ConcurrentLinkedQueue<S> presences;

  /**
   * Applied by scrutinise to every presence on admission; reset installs a
   * NullCharacteristicFunction. Sub-units never pass through it.
   */
  protected CharacteristicFunction characteristicFunction;

  /**
   * The raw field is returned under a caller-chosen T, so the type argument is not checked against
   * what was stored.
   */
  public <T> CharacteristicFunction<S, BrillienCommunication, T> getCharacteristicFunction()
  {

    return characteristicFunction;

  }

  @Override
  public <T> void setCharacteristicFunction(CharacteristicFunction<S, BrillienCommunication, T> characteristicFunction)
  {

    this.characteristicFunction=characteristicFunction;

  }

  @Override
  public Collection<Unit> getSubUnits()
  {

    return subUnits;

  }

  @Override
  public Unit<S, BrillienCommunication, R> addSubUnit(Unit s) throws BrillienException
  {

    systemlog("Adding subunit to:: "+getName());
    // A unit already present is skipped entirely, so repeated calls neither queue it twice nor
    // repeat the back link.
    if (!subUnits.contains(s))
    {

      subUnits.add(s);
      // Links this unit as a super-unit of the child. Unlike presences, the child is not
      // scrutinised.
      s.addSuperUnits(new Unit[]{this});

    }
    return this;

  }

  @Override
  public Unit<S, BrillienCommunication, R> addSubUnits(Iterable<Unit> units) throws BrillienException
  {

    systemlog("Adding subunits to:: "+getName());
    // Each unit is checked on its own, so repeats within units are added once.
    for (Unit unit : units)
    {

      if (!subUnits.contains(unit))
      {

        subUnits.add(unit);
        unit.addSuperUnits(new Unit[]{this});

      }
    }

    return this;

  }

  public Unit<S, BrillienCommunication, R> removeSubUnit(Unit s) throws BrillienException
  {

    systemlog("Removing subunits to:: "+getName());
    // There is no membership check, so removeSuperUnits runs on s even when s was never a sub-unit
    // here.
    subUnits.remove(s);
    s.removeSuperUnits(new Unit[]{this});
    return this;

  }

  public Unit<S, BrillienCommunication, R> removeSubUnits(Iterable<Unit> units) throws BrillienException
  {

    systemlog("Removing subunits to:: "+getName());
    for (Unit unit : units)
    {

      subUnits.remove(unit);
      unit.removeSuperUnits(new Unit[]{this});

    }

    return this;

  }

  public void clearSubUnits() throws BrillienException
  {

    // Each child is unlinked before the queue is emptied, so no child keeps this unit as a
    // super-unit.
    for (Unit unit : subUnits)
    {

      unit.removeSuperUnits(new Unit[]{this});

    }
    subUnits.clear();

  }

  @Override
  public Collection<S> getPresences()
  {

    return presences;

  }

  /**
   * Checks p against this unit's function and then recurses through each super-unit, so the check
   * climbs the whole hierarchy above this unit. An exception at any level propagates to the
   * caller. The method is final, so subclasses cannot weaken this check.
   */
  @Override
  public final void scrutinise(Presence p) throws BrillienException
  {

    characteristicFunction.inspect(p);
    for (Unit c : superUnits)
    {

      c.scrutinise(p);

    }

  }

  @Override
  public void addPresence(S s) throws BrillienException
  {

    systemlog("Adding presences to:: "+getName());

    if (!presences.contains(s))
    {

      // Scrutiny comes first, so a presence that fails it throws before it is linked or queued and
      // leaves no partial membership.
      scrutinise(s);
      s.addSuperUnits(new Unit[]{this});
      presences.add(s);
      systemlog("New presence added:::"+s.getName()+(s instanceof PresenceManager?" manager ":"")+" in flow "+s.getFlowID()+" to::"+getName()+" Instance count:"+presences.size());

    }

  }

  @Override
  public void addPresences(Iterable<S> presencesToAdd) throws BrillienException
  {

    systemlog("Adding presences to:: "+getName());
    // An exception for one presence stops the loop, and the presences added before it stay
    // members.
    for (S presence : presencesToAdd)
    {

      if (!presences.contains(presence))
      {

        scrutinise(presence);
        presence.addSuperUnits(new Unit[]{this});
        presences.add(presence);
        systemlog("New presence added:::"+presence.getName()+(presence instanceof PresenceManager?" manager ":"")+" in flow "+presence.getFlowID()+" to::"+getName()+" Instance count:"+presences.size());

      }

    }

  }

  public void removePresence(S s) throws BrillienException
  {

    systemlog("Removing presences from:: "+getName());
    // When s is not a member, the method only logs; no unlink happens.
    if (presences.contains(s))
    {

      presences.remove(s);
      s.removeSuperUnits(new Unit[]{this});
      systemlog("Presence removed:::"+s.getName()+" in flow "+s.getFlowID()+" to::"+getName()+" Instance count:"+presences.size());

    }

  }

  public void removePresences(Iterable<S> presencesToRemove) throws BrillienException
  {

    systemlog("Removing presences from:: "+getName());
    for (S presence : presencesToRemove)
    {

      if (presences.contains(presence))
      {

        presences.remove(presence);
        presence.removeSuperUnits(new Unit[]{this});
        systemlog("Presence removed:::"+presence.getName()+" in flow "+presence.getFlowID()+" to::"+getName()+" Instance count:"+presences.size());

      }
    }
  }

  public void clearPresences() throws BrillienException
  {

    // Unlinks every presence before clearing, as clearSubUnits does for children.
    for (S presence : presences)
    {

      presence.removeSuperUnits(new Unit[]{this});

    }
    presences.clear();

  }

  /**
   * Builds the subset as a fresh unit obtained from the presence manager for this unit's flow ID.
   */
  public Unit<S, BrillienCommunication, R> subset(CharacteristicFunction<S, BrillienCommunication, R> function) throws BrillienException
  {

    Unit u=(Unit)getPresenceManager().getInstance(getFlowID());
    // The function is set before members are added, so each copied presence is inspected by the
    // new function and one it rejects is left out. Sub-units are copied without scrutiny.
    u.setCharacteristicFunction(function);
    u.addSubUnits(subUnits);
    for (S presence : presences)
    {

      // The swallowed exception is how rejection works: a presence whose scrutiny fails is simply
      // left out of the result.
      try
      {
        u.addPresence(presence);
      }
      catch (BrillienException e)
      {
      }

    }
    return u;

  }

  /**
   * Members of this unit go in first, then the argument's; contains skips repeats. Example:
   * presences {a,b} with {b,c} give {a,b,c}. Every presence is scrutinised by the new unit, and
   * unlike subset a rejection here throws out of the method.
   */
  public Unit<S, BrillienCommunication, R> union(Unit<S, BrillienCommunication, R> unit) throws BrillienException
  {

    Unit u=(Unit)getPresenceManager().getInstance(getFlowID());
    u.addSubUnits(subUnits);
    u.addPresences(presences);
    u.addSubUnits(unit.getSubUnits());
    u.addPresences(unit.getPresences());
    return u;

  }

  public Unit<S, BrillienCommunication, R> intersect(Unit<S, BrillienCommunication, R> unit) throws BrillienException
  {

    Unit u=(Unit)getPresenceManager().getInstance(getFlowID());
    // The loops run over the argument's members and keep those this unit also holds, so the result
    // follows the argument's order. Example: {a,b} with {b,c} gives {b}.
    for (Unit c : unit.getSubUnits())
    {

      if (subUnits.contains(c))
      {

        u.addSubUnit(c);

      }
    }
    for (Presence p : unit.getPresences())
    {

      if (presences.contains(p))
      {

        u.addPresence(p);

      }
    }

    return u;

  }

  @Override
  public Unit<S, BrillienCommunication, R> complement(Unit<S, BrillienCommunication, R> unit) throws BrillienException
  {

    // Keeps the members of this unit that the argument does not hold, matched by equals.
    Unit u=(Unit)getPresenceManager().getInstance(getFlowID());
    // Example: presences {a,b,c} with an argument holding {b} give {a,c}. The argument's
    // collections are fetched again for each member checked.
    for (Unit c : subUnits)
    {

      if (!unit.getSubUnits().contains(c))
      {

        u.addSubUnit(c);

      }
    }
    for (S p : presences)
    {

      if (!unit.getPresences().contains(p))
      {

        u.addPresence(p);

      }
    }

    return u;

  }

  /**
   * Computed as the union minus the intersection. Example: {a,b} and {b,c} give the union {a,b,c}
   * and the intersection {b}, so the complement is {a,c}. Each call creates three new units.
   */
  public Unit<S, BrillienCommunication, R> symmetricDifference(Unit<S, BrillienCommunication, R> unit) throws BrillienException
  {

    return this.union(unit).complement(this.intersect(unit));

  }

  /**
   * Compares p only with the first presence of each existing class, so the relation must be
   * transitive for the classes to be sound. p joins the first class found equivalent. Otherwise p
   * starts a new unit, which is listed only after p is added, so every listed class has a presence
   * to compare against.
   */
  protected void checkClass(EquivalenceRelation<S, BrillienCommunication, R> function, LinkedList<Unit> classes, S p) throws BrillienException
  {

    for (Unit classSet : classes)
    {

      if (function.isEquivalent((Presence)classSet.getPresences().iterator().next(), p))
      {

        classSet.addPresence(p);
        return;

      }
    }
    Unit u=(Unit)getPresenceManager().getInstance(getFlowID());
    u.addPresence(p);
    classes.add(u);

  }

  public Collection<Unit> classify(EquivalenceRelation<S, BrillienCommunication, R> function) throws BrillienException
  {

    // Sub-units are cast to S and classified like presences, and all sub-units come before any
    // presence. Example: presences a1, a2 and b1, where the a's are equivalent, give
    // [{a1,a2},{b1}].
    LinkedList<Unit> classes=new LinkedList<Unit>();
    for (Unit c : subUnits)
    {

      checkClass(function, classes, (S)c);

    }
    for (Presence p : presences)
    {

      checkClass(function, classes, (S)p);

    }
    return classes;

  }

  public Collection<S> order(OrderRelation<S, BrillienCommunication, R> function) throws BrillienException
  {

    // Sub-units and presences are gathered into one list and sorted with the relation as the
    // comparator. Collections.sort is stable, so members that compare equal keep their collection
    // order.
    LinkedList<S> classes=new LinkedList<S>();
    for (Unit c : subUnits)
    {

      classes.add((S)c);

    }
    for (Presence p : presences)
    {

      classes.add((S)p);

    }
    Collections.sort(classes, function);
    return classes;

  }

  @Override
  public boolean isSubSet(Unit u)
  {

    // True when u is this unit or is found by recursing into child units. Presences are not
    // consulted.
    if (this.equals(u))
    {
      return true;
    }
    for (Unit c : subUnits)
    {

      if (c.isSubSet(u))
      {

        return true;

      }
    }
    return false;

  }

  @Override
  public void communicationUnitReceived(BrillienCommunication message) throws BrillienException
  {

    // Delivers to direct presences before sub-units, and each sub-unit repeats the same order.
    for (Presence presence : presences)
    {

      presence.communicationReceived(message);

    }
    for (Unit u : subUnits)
    {

      u.communicationUnitReceived(message);

    }

  }

  @Override
  public void retrieveUnit() throws BrillienException
  {

    // This unit is retrieved before its members. Presences that are units get a full recursive
    // retrieveUnit. Both queues are then cleared without calling removeSuperUnits.
    retrieve();
    for (Presence presence : presences)
    {

      if (presence instanceof Unit)
      {

        ((Unit)presence).retrieveUnit();

      }
      else
      {

        presence.retrieve();

      }
    }
    presences.clear();
    for (Unit u : subUnits)
    {

      u.retrieveUnit();

    }
    subUnits.clear();

  }

  @Override
  public boolean hasUnitActivity()
  {

    // Short-circuits on the first active presence or sub-unit. This unit's own hasActivity is not
    // checked.
    for (Presence presence : presences)
    {

      if (presence.hasActivity())
      {

        return true;

      }
    }
    for (Unit u : subUnits)
    {

      if (u.hasUnitActivity())
      {

        return true;

      }
    }
    return false;

  }

  @Override
  public void activateUnitMessaging() throws BrillienException
  {

    // Members are activated before this unit's own messaging.
    for (Presence presence : presences)
    {

      presence.activateMessaging();

    }
    for (Unit u : subUnits)
    {

      u.activateUnitMessaging();

    }
    activateMessaging();

  }

  @Override
  public void passivateUnitMessaging() throws BrillienException
  {

    // Passivation keeps the same order as activation: members first, then this unit.
    for (Presence presence : presences)
    {

      presence.passivateMessaging();

    }
    for (Unit u : subUnits)
    {

      u.passivateUnitMessaging();

    }
    passivateMessaging();

  }

  @Override
  public void activateUnitCallable() throws BrillienException
  {

    for (Presence presence : presences)
    {

      presence.activateCallable();

    }
    for (Unit u : subUnits)
    {

      u.activateUnitCallable();

    }
    activateCallable();

  }

  @Override
  public void passivateUnitCallable() throws BrillienException
  {

    for (Presence presence : presences)
    {

      presence.passivateCallable();

    }
    for (Unit u : subUnits)
    {

      u.passivateUnitCallable();

    }
    passivateCallable();

  }

  @Override
  public String printUnitErrorStates()
  {

    // Own error states come first and are followed by one space, then the members' text appended
    // without separators.
    StringBuilder sb=new StringBuilder();
    for (Presence presence : presences)
    {

      sb.append(presence.printErrorStates());

    }
    for (Unit u : subUnits)
    {

      sb.append(u.printUnitErrorStates());

    }
    return printErrorStates()+" "+sb.toString();

  }

  @Override
  public boolean isUnitInValidStates()
  {

    // Fails on the first invalid member. This unit's own validity decides only when every member
    // is valid.
    for (Presence presence : presences)
    {

      if (!presence.isInValidStates())
      {

        return false;

      }
    }
    for (Unit u : subUnits)
    {

      if (!u.isUnitInValidStates())
      {

        return false;

      }
    }
    return isInValidStates();

  }

  @Override
  public boolean isUnitInExitState()
  {

    for (Presence presence : presences)
    {

      if (!presence.isInExitState())
      {

        return false;

      }
    }
    for (Unit u : subUnits)
    {

      if (!u.isUnitInExitState())
      {

        return false;

      }
    }
    return isInExitState();

  }

  @Override
  public boolean isUnitWaitingForResponse()
  {

    // True if any member or sub-unit waits; otherwise this unit's own waiting flag decides.
    for (Presence presence : presences)
    {

      if (presence.isWaitingForResponse())
      {

        return true;

      }
    }
    for (Unit u : subUnits)
    {

      if (u.isUnitWaitingForResponse())
      {

        return true;

      }
    }
    return isWaitingForResponse();

  }

  public void activateUnitAll() throws BrillienException
  {

    systemlog("activating all in "+getName());
    // Callable activation runs before messaging, and passivateUnitAll below keeps the same order.
    activateUnitCallable();
    activateUnitMessaging();

  }

  public void passivateUnitAll() throws BrillienException
  {

    systemlog("passivating all in "+getName());
    passivateUnitCallable();
    passivateUnitMessaging();

  }

  @Override
  public void reset()
  {

    // Replaces the queues with empty ones without unlinking old members, and restores the null
    // characteristic function.
    super.reset();
    subUnits=new ConcurrentLinkedQueue<Unit>();
    presences=new ConcurrentLinkedQueue<S>();
    characteristicFunction=new NullCharacteristicFunction();

  }

  public List processUnitGet(String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException
  {

    // The result holds one response per presence, followed by one List per sub-unit. Example: two
    // presences and a sub-unit with three presences give three entries, the last a nested list of
    // three.
    InnerList res=new InnerList();
    for (Presence p : presences)
    {

      res.add(sendGet(p.getName(), null, message, parameters));

    }
    for (Unit u : subUnits)
    {

      BrillienCommunication c=sendUnitGet(u.getName(), null, message, parameters);
      // The sub-unit's reply is itself the list built by its own processUnitGet, which nests the
      // results level by level.
      List l=c.acquireResponse(List.class);
      res.add(l);

    }
    return res;

  }

  public List processUnitTGet(int timeout, String to, String apiVersion, String message, Map<String, Object> parameters) throws BrillienException
  {

    InnerList res=new InnerList();
    for (Presence p : presences)
    {

      // Same gathering as processUnitGet, but the timeout is passed to every send.
      res.add(sendGet(timeout, p.getName(), null, message, parameters));

    }
    for (Unit u : subUnits)
    {

      BrillienCommunication c=sendUnitGet(timeout, u.getName(), null, message, parameters);
      List l=c.acquireResponse(List.class);
      res.add(l);

    }
    return res;

  }

  public void processUnitAGet(@P(name="to")
  String to, String apiVersion, @P(name="message")
  String message, @P(name="redirectMessage")
  String redirectMessage, @P(name="parameters")
  Map<String, Object> parameters) throws BrillienException
  {

    // The sender of the shared message becomes the redirect entity, so each member delegates its
    // answer back to the caller under redirectMessage.
    BrillienCommunication m=getSharedMessage();
    for (Presence p : presences)
    {

      sendDelegatedSet(p.getName(), null, message, m.getSender(), redirectMessage, parameters);

    }
    for (Unit u : subUnits)
    {

      sendUnitDelegatedSet(u.getName(), null, message, m.getSender(), redirectMessage, parameters);

    }

  }

  public void processUnitDelegatedSet(@P(name="to")
  String to, String apiVersion, @P(name="message")
  String message, @P(name="redirectEntityName")
  String redirectEntityName, @P(name="redirectMessage")
  String redirectMessage, @P(name="parameters")
  Map<String, Object> parameters) throws BrillienException
  {

    // Forwards to each member with the given redirect entity; sub-units receive a unit-level
    // delegated set and repeat this fan-out.
    for (Presence p : presences)
    {

      sendDelegatedSet(p.getName(), null, message, redirectEntityName, redirectMessage, parameters);

    }
    for (Unit u : subUnits)
    {

      sendUnitDelegatedSet(u.getName(), null, message, redirectEntityName, redirectMessage, parameters);

    }

  }

  public void processUnitSet(@P(name="to")
  String to, String apiVersion, @P(name="message")
  String message, @P(name="parameters")
  Map<String, Object> parameters) throws BrillienException
  {

    // Forwards the set to every presence and then every sub-unit; this method builds no result of
    // its own.
    for (Presence p : presences)
    {

      sendSet(p.getName(), null, message, parameters);

    }
    for (Unit u : subUnits)
    {

      sendUnitSet(u.getName(), null, message, parameters);

    }

  }

  @Override
  public boolean hasMessageProcessorReturnValue(String messageProcessorName) throws BrillienException
  {

    // Tries this unit's own processors first. On failure it asks only the head presence, then the
    // head sub-unit. When all of these fail, it throws a new exception and drops the original.
    try
    {
      return super.hasMessageProcessorReturnValue(messageProcessorName);
    }
    catch (BrillienException e)
    {
      if (presences.size()>0)
      {
        try
        {
          return presences.peek().hasMessageProcessorReturnValue(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      if (subUnits.size()>0)
      {
        try
        {
          return subUnits.peek().hasMessageProcessorReturnValue(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      throw new BrillienException("MessageProcessor does not exist!");
    }
  }

  @Override
  public List<String> getMessageProcessorParameterNames(String messageProcessorName) throws BrillienException
  {

    // Uses the same fallback order as hasMessageProcessorReturnValue.
    try
    {
      return super.getMessageProcessorParameterNames(messageProcessorName);
    }
    catch (BrillienException e)
    {
      if (presences.size()>0)
      {
        try
        {
          return presences.peek().getMessageProcessorParameterNames(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      if (subUnits.size()>0)
      {
        try
        {
          return subUnits.peek().getMessageProcessorParameterNames(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      throw new BrillienException("MessageProcessor does not exist!");
    }
  }

  @Override
  public Map<String, Map<String, String>> getInterface() throws BrillienException
  {

    // Uses the same fallback. The interface comes from the first member that can supply one.
    try
    {
      return super.getInterface();
    }
    catch (BrillienException e)
    {
      if (presences.size()>0)
      {
        try
        {
          return presences.peek().getInterface();
        }
        catch (BrillienException e1)
        {
        }
      }
      if (subUnits.size()>0)
      {
        try
        {
          return subUnits.peek().getInterface();
        }
        catch (BrillienException e1)
        {
        }
      }
      throw new BrillienException("MessageProcessor does not exist!");
    }
  }

  @Override
  public List<String> getMessageProcessorParameterTypes(String messageProcessorName) throws BrillienException
  {
    // Uses the same fallback order; failures from members are swallowed until the final exception.
    try
    {
      return super.getMessageProcessorParameterTypes(messageProcessorName);
    }
    catch (BrillienException e)
    {
      if (presences.size()>0)
      {
        try
        {
          return presences.peek().getMessageProcessorParameterTypes(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      if (subUnits.size()>0)
      {
        try
        {
          return subUnits.peek().getMessageProcessorParameterTypes(messageProcessorName);
        }
        catch (BrillienException e1)
        {
        }
      }
      throw new BrillienException("MessageProcessor does not exist!");
    }
  }

}
