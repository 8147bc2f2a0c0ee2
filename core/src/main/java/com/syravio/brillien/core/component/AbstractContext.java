/*
 * Holds the objects this context shares and a table of exception shifters keyed by filter, and
 * resolves both locally first, then through the context-typed units in superUnits. A local entry
 * hides one held higher up. reset creates both maps, so it must run before any other call, and it
 * registers the context under its own name.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Context;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.Unit;
import com.syravio.brillien.kernel.axiom.atomic.shaper.Filter;
import com.syravio.brillien.kernel.axiom.atomic.shaper.Shifter;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Default implementation for a kernel context
 * 
 * 
 * @param <P> Presence type
 * @param <R> The result type
 */
public class AbstractContext<P extends Presence, R > extends SuperUnit<P, R >
		implements Context<P, BrillienCommunication, R > {

	protected ConcurrentHashMap sharings; // Resources shared by this context, by key
	
	protected ConcurrentHashMap<Filter, Shifter> exceptionLevels; // Exception shifters by filter

	public <T> void registerSharing(Presence p, Object key, T object) {
		// ConcurrentHashMap rejects null keys and values, so a null key or object throws; p is not
		// used.
		sharings.put(key, object);
	}

	public void removeSharing(Presence p, Object key) {
		sharings.remove(key);
	}

	@Override
	public boolean hasSharing(Presence p, Object key) {
		return getSharing(p , key) != null;
	}

	@Override
	public <S> S getSharing(Object key) {
		return getSharing(this, key);
	}

	@Override
	public <S> S getSharing(Presence p, Object key) {
		if (sharings.containsKey(key)) {
			return (S) sharings.get(key);
		}
		// Parents are asked in superUnits order and the first one holding the key wins.
		for(Unit u: superUnits) {
			if(u instanceof Context) {
				Context c = (Context) u;
				if(c.hasSharing(p, key)) {
					return (S) c.getSharing(p, key);
				}
			}
		}
		return null;
	}
	
	
	public void addExceptionLeveling(Filter f, Shifter s) {
		exceptionLevels.put(f, s);
	}
	
	public void removeExceptionLeveling(Filter f) {
		exceptionLevels.remove(f);
	}
	
	public void clearExceptionLeveling() {
		exceptionLevels.clear();
	}
	
	public Shifter getShifter(BrillienException be) {
		// ConcurrentHashMap gives no key order, so when several filters match, which shifter is
		// returned is not fixed.
		for(Filter filter: exceptionLevels.keySet()) {
			if(filter.interestedIn(be)) {
				return exceptionLevels.get(filter);
			}
		}
		
		for (Unit u : superUnits) {
			if (u instanceof Context) {
				Context c = (Context) u;
				// Only AbstractContext parents are searched; other Context types add nothing.
				Shifter sh = c instanceof AbstractContext ? ((AbstractContext) c).getShifter(be) : null;
				if(sh != null) {
					return sh;
				}
			}
		}
		
		return null;
	}
	
	public BrillienException levelException(BrillienException be) {
		Shifter sh = getShifter(be);
		// With no matching shifter the exception is returned unchanged.
		return sh == null ? be : sh.transform(be);
	}
	
	@Override
	public void reset() {
		super.reset();
		// Fresh maps drop every earlier sharing and leveling.
		sharings = new ConcurrentHashMap<>();
		exceptionLevels = new ConcurrentHashMap<>();
		registerSharing(this, getName(), this);
	}
}
