package com.syravio.brillien.core.management.pool;

import com.syravio.brillien.kernel.axiom.atomic.Presence;

import org.apache.commons.pool.BasePoolableObjectFactory;

/**
 * Makes the pooled instances of one presence class. The manager configures every borrowed
 * instance itself, so a returned instance is only brought back to its defaults.
 */
public class PresenceObjectFactory<P extends Presence> extends BasePoolableObjectFactory<P> {
	protected Class<P> presenceClass;

	public PresenceObjectFactory(Class<P> presenceClass) {
		this.presenceClass = presenceClass;
	}

	@Override
	public P makeObject() throws Exception {
		return presenceClass.getDeclaredConstructor().newInstance();
	}

	@Override
	public void passivateObject(P presence) throws Exception {
		presence.passivateMessaging();
		presence.reset();
	}

	@Override
	public void destroyObject(P presence) throws Exception {
		presence.passivateAll();
	}
}
