/*
 * A resident, periodical presence whose every cycle logs and then asks FlowServices to passivate
 * inactive flows.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.core.component.time.CyclicPresence;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;

@PresenceService(logLevel = "CONFIG", periodical=true)

@Resident
public class ReferenceRetriever <R extends Object> extends CyclicPresence <R> {

	public ReferenceRetriever () {
		super();
		// Assigned after super(), so this value overrides whatever the inherited constructor sets.
		this.waitingForInputData = true;
	}

	@Override
	protected R innerCall () throws BrillienException {
		log("ReferenceRetrieving...");
		FlowServices.passivateInactiveFlows();
		// Null, since the cycle only has a side effect.
		return null;
	}
}
