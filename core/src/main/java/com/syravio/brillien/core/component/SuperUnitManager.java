package com.syravio.brillien.core.component;

import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Unit;

/**
 * Class owner of the unit presences. Liaison picks it by its simple name for every service presence
 * that is a SuperUnit but neither a DataSource nor a SuperFlow.
 */
@PresenceService(logLevel = "FINE")
@Sparkle
public class SuperUnitManager<U extends Unit> extends AbstractPresenceManager<U> 
{

}
