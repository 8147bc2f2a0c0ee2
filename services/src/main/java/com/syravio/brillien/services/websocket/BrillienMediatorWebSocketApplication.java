/*
 * Base for WebSocket applications that forward work through a mediator: on initialization it
 * builds one mediator from the username and password fields, gives it a loader lookup by presence
 * name, and connects it. Subclasses may use the mediator field only after
 * super.initWebSocketApplication() has returned, since it is null before that. Credentials must be
 * set before initialization, because a later change does not rebuild an existing mediator.
 */
package com.syravio.brillien.services.websocket;

import com.syravio.brillien.core.component.websocket.BrillienWebSocketApplication;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.LoaderComplyer;
import com.syravio.brillien.kernel.BrillienException;

public abstract class BrillienMediatorWebSocketApplication extends BrillienWebSocketApplication {
	/**
	 * The runtime class supplies the suffix, so a JsonRpcWebSocketApplication instance defaults to
	 * "dispatcherJsonRpcWebSocketApplication".
	 */
	protected String mediatorUsername = "dispatcher"+this.getClass().getSimpleName();
	protected String mediatorPassword = "dispatcher";
	protected BrillienMediator mediator;
	
	public String getMediatorUsername() {
		return mediatorUsername;
	}

	public void setMediatorUsername(String mediatorUsername) {
		this.mediatorUsername = mediatorUsername;
	}
	
	public String getMediatorPassword() {
		return mediatorPassword;
	}

	public void setMediatorPassword(String mediatorPassword) {
		this.mediatorPassword = mediatorPassword;
	}
	
	public BrillienMediator getMediator() throws BrillienException {
		return mediator;
	}
	
	@Override
	public void initWebSocketApplication() throws BrillienException {
		super.initWebSocketApplication();
		// The null check makes repeated initialization keep the first connected mediator instead
		// of opening another.
		if(mediator==null){
			mediator = BrillienContext.newMediator(mediatorUsername, mediatorPassword, new LoaderComplyer() {
				
				@Override
				public ClassLoader getLoader(String presenceName) {
					try { // use the class loader of the referenced presence
						return BrillienServices.getPresenceManagerByName(BrillienServices.liaison, presenceName).getClassLoader();
					} catch (BrillienException e) { // fall back to this class's loader
						e.printStackTrace();
						return getClass().getClassLoader();
					}
				}
			});
			// Connecting happens only for a newly built mediator, right after it is assigned.
			mediator.connect();
		}
	}
}
