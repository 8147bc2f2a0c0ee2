/*
 * Hands out flow instances, reusing one that already belongs to the requested flow before creating
 * another. Both getInstance overloads search the resident instance, then the sparkles, then the
 * consonants for a matching flow ID, and throw if the match has a different name than the one
 * asked for. Only when nothing matches does the superclass create an instance, which
 * initFlowInstance then names, gives an ID, marks indispensable or not and registers with
 * FlowServices. Whether new flows are indispensable is read once from the flow class in
 * initPresenceManager.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Indispensable;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

@PresenceService(logLevel = "CONFIG")
@Sparkle
public class SuperFlowManager<F extends Flow> extends AbstractPresenceManager<F> {

	protected boolean isTransactionUnit;

	protected boolean isIndispensable;

	/**
	 * The ID is the manager's name followed by the next value from BrillienServices.nextFlowID.
	 */
	protected String getNewFlowID() {
		return name + BrillienServices.nextFlowID();
	}

	@Override
	public void initPresenceManager(String presenceName, Class<F> PresenceClass, String apiVersion)
		throws BrillienException {
		super.initPresenceManager(presenceName, PresenceClass, apiVersion);
		// Read once per manager; every instance it creates later copies this flag.
		isIndispensable = PresenceClass.isAnnotationPresent(Indispensable.class);
	}

	/**
	 * A preset flow ID is kept. Only a missing one is generated. A flow requested without a name
	 * takes the manager's name. Every instance is registered with FlowServices.
	 */
	protected F initFlowInstance(F t, String name) {
		t.setName(name == null ? getName() : name);
		if (t.getFlowID() == null)
			t.setFlowID(getNewFlowID());
		// The flag comes from the flow class's Indispensable annotation and governs whether the
		// flow counts async communications itself.
		t.setIndispensable(isIndispensable);
		FlowServices.registerFlow(t);
		return t;
	}

	@Override
	public F getInstance(Presence caller, String name) throws BrillienException {
		// Only callers that are flows can get a reused instance; the first match in resident,
		// sparkle and consonant order wins.
		if (caller instanceof Flow) {
			if (resident != null && resident.getFlowID().equals(caller.getFlowID())) {
				// A null name accepts the existing instance whatever its name.
				if (name != null && !resident.getName().equals(name))
					throw new BrillienException("Instance already created with different name!"
						+ resident.getName() + " " + name);
				log("Reusing resident instance: " + PresenceClass + " in flow: " + caller.getFlowID());
				return resident;
			}
			for (F sparkle : sparkles) {
				if (sparkle.getFlowID().equals(caller.getFlowID())) {
					if (name != null && !sparkle.getName().equals(name))
						throw new BrillienException("Instance already created with different name!"
							+ sparkle.getName() + " " + name);
					log("Reusing sparkle instance: " + PresenceClass + " in flow: " + caller.getFlowID());
					return sparkle;
				}
			}
			for (F consonant : consonants.values()) {
				if (consonant.getFlowID().equals(caller.getFlowID())) {
					if (name != null && !consonant.getName().equals(name))
						throw new BrillienException("Instance already created with different name!"
							+ consonant.getName() + " " + name);
					log("Reusing consonant instance: " + PresenceClass + " in flow: " + caller.getFlowID());
					return consonant;
				}
			}

		}
		// No instance belongs to the caller's flow, so a new one is created and initialized.
		F t = super.getInstance(caller, name);
		return initFlowInstance(t, name);
	}

	@Override
	public F getInstance(String flowID, String name) throws BrillienException {
		log("Request for get an instance for::" + flowID + " of " + getName() + " " + flowIDPrefix);
		// A suspended flow is revived first, from memory or from the board, so that it is found below.
		FlowServices.getFlow(flowID);
		if (resident != null && resident.getFlowID().equals(flowID)) {
			if (name != null && !resident.getName().equals(name))
				throw new BrillienException("Instance already created with different name!"
					+ resident.getName() + " " + name);
			log("Reusing resident instance: " + PresenceClass + " in flow: " + flowID);
			return resident;
		}
		for (F sparkle : sparkles) {
			if (sparkle.getFlowID().equals(flowID)) {
				if (name != null && !sparkle.getName().equals(name))
					throw new BrillienException("Instance already created with different name!"
						+ sparkle.getName() + " " + name);
				log("Reusing sparkle instance: " + PresenceClass + " in flow: " + flowID);
				return sparkle;
			}
		}
		for (F consonant : consonants.values()) {
			if (consonant.getFlowID().equals(flowID)) {
				if (name != null && !consonant.getName().equals(name))
					throw new BrillienException("Instance already created with different name!"
						+ consonant.getName() + " " + name);
				log("Reusing consonant instance: " + PresenceClass + " in flow: " + flowID);
				return consonant;
			}
		}
		// Reached only when no live instance has this flow ID, even after the revival attempt
		// above.
		F t = super.getInstance(flowID, name);
		return initFlowInstance(t, name);
	}

}
