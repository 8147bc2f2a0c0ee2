/*
 * Manages flow instances and reuses one already bound to a flow ID instead of creating another.
 * Both getInstance variants search the resident instance, then the sparkles, then the consonants
 * for a matching flow ID, and a match with a different requested name is an error. Only when
 * nothing matches does the base manager supply an instance. initFlowInstance then names it, gives
 * it a flow ID if it has none, sets its indispensable flag from the class's @Indispensable
 * annotation and registers it with FlowServices.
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

/**
 * Class owner of this presence.
 */
@PresenceService(logLevel = "FINE")
@Sparkle
public class SuperFlowManager<F extends Flow> extends AbstractPresenceManager<F> 
{

    protected boolean isTransactionUnit;
    /**
     * Copied into every flow instance that initFlowInstance prepares.
     */
    protected boolean isIndispensable;
    
    /**
     * Builds an ID from the manager name followed by the next flow ID from BrillienServices.
     */
    protected String getNewFlowID()
    {
        return name + BrillienServices.nextFlowID();
    }

    public void initPresenceManager(String presenceName, Class<F> PresenceClass) throws BrillienException 
    {
        super.initPresenceManager(presenceName, PresenceClass);
        // Read once when the manager is set up, so every flow it prepares gets the same
        // class-level setting.
        isIndispensable = PresenceClass.isAnnotationPresent(Indispensable.class);
    }
    
    /**
     * An existing flow ID is kept; only a missing one is generated. A flow requested without a
     * name takes the manager's name. Every instance passing through here is registered with
     * FlowServices.
     */
    protected F initFlowInstance(F t, String name)
    {
        t.setName(name == null ? getName() : name);
        
        if (t.getFlowID() == null)
            t.setFlowID(getNewFlowID());

        t.setIndispensable(isIndispensable);
        FlowServices.registerFlow(t);

        return t;
    }
    
    /**
     * The lookup runs only when the caller is itself a Flow; any other caller goes straight to the
     * base manager.
     */
    public F getInstance(Presence caller, String name) throws BrillienException
    {
        if (caller instanceof Flow)
        {
            // A null name accepts whatever name the bound instance has. For example, with the
            // resident in flow F7 named a, a request for (F7, null) or (F7, a) returns it and (F7,
            // b) throws.
            if (resident != null && resident.getFlowID().equals(caller.getFlowID()))
            {
                if (name == null || resident.getName().equals(name))
                {
                    log("Reusing resident instance: " + PresenceClass + " in flow: " + caller.getFlowID());
                    return resident;
                }
                else
                    throw new BrillienException("Instance already created with different name!" + resident.getName() + " " + name);
            }
            else
            {
                // The first sparkle with the same flow ID decides the outcome, either returned or
                // rejected on a name mismatch; later sparkles are not examined.
                for (F sparkle:sparkles)
                {
                    if (sparkle.getFlowID().equals(caller.getFlowID()))
                    {
                        if (name == null || sparkle.getName().equals(name))
                        {
                            log("Reusing sparkle instance: " + PresenceClass + " in flow: " + caller.getFlowID());
                            return sparkle;
                        }
                        else
                        {
                            throw new BrillienException("Instance already created with different name!" + sparkle.getName() + " " + name);
                        }
                    }
                }

                for (F consonant:consonants.values())
                {
                    if (consonant.getFlowID().equals(caller.getFlowID()))
                    {
                        if (name == null || consonant.getName().equals(name))
                        {
                            log("Reusing consonant instance: " + PresenceClass  + " in flow: " + caller.getFlowID());
                            return consonant;
                        }
                        else
                            throw new BrillienException("Instance already created with different name!" + consonant.getName() + " " + name);
                    }
                }
            }
        }

        // Reached only when no instance is bound to the caller's flow. The new instance keeps any
        // flow ID it already has.
        F t = super.getInstance(caller, name);
        
        return initFlowInstance(t, name);
    }

    public F getInstance(String flowID, String name) throws BrillienException
    {
        // The given ID is compared directly, so the caller need not be a flow; the search order
        // and the name rule are the same as in the other overload.
        log("Request for get an instance for::" + flowID + " of " + getName() + " " + flowIDPrefix);

        if (resident != null && resident.getFlowID().equals(flowID))
        {
            if (name == null || resident.getName().equals(name))
            {
                log("Reusing resident instance: " + PresenceClass + " in flow: " + flowID);
                return resident;
            }
            else
                throw new BrillienException("Instance already created with different name!" + resident.getName() + " " + name);
        }
        else
        {
            for (F sparkle:sparkles)
            {
                if (sparkle.getFlowID().equals(flowID))
                {
                    if (name == null || sparkle.getName().equals(name))
                    {
                        log("Reusing sparkle instance: " + PresenceClass + " in flow: " + flowID);
                        return sparkle;
                    }
                    else
                    {
                        throw new BrillienException("Instance already created with different name!" + sparkle.getName() + " " + name);
                    }
                }
            }

            for (F consonant:consonants.values())
            {
                if (consonant.getFlowID().equals(flowID))
                {
                    if (name == null || consonant.getName().equals(name))
                    {
                        log("Reusing consonant instance: " + PresenceClass  + " in flow: " + flowID);
                        return consonant;
                    }
                    else
                        throw new BrillienException("Instance already created with different name!" + consonant.getName() + " " + name);
                }
            }
        }

        // Reached only when no instance carries this flow ID.
        F t = super.getInstance(flowID, name);
        
        return initFlowInstance(t, name);
    }

}
