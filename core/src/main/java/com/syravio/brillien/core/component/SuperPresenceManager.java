package com.syravio.brillien.core.component;

import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

/**
 * Class owner of this presence.
 */
@PresenceService(logLevel = "FINE")
@Sparkle
public class SuperPresenceManager<P extends Presence> extends AbstractPresenceManager<P> 
{

}
