/*
 * A presence manager marked @Sparkle, with FINE logging, whose only addition to its base manager
 * is a public getMediator that returns the inherited mediator.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

/**
 * Class owner of this presence.
 */
@Sparkle
@PresenceService(logLevel = "FINE")
public class PrimordialManager<P extends Presence> extends AbstractPresenceManager<P> 
{
    public BrillienMediator getMediator()
    {
        return super.getMediator();
    }
}
