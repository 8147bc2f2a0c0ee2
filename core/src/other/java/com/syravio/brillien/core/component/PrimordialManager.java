/*
 * Declares no members: a generic presence manager whose own class carries the PresenceService
 * annotation at CONFIG level and the Sparkle marker.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

@PresenceService(logLevel = "CONFIG")
@Sparkle
public class PrimordialManager<P extends Presence> extends AbstractPresenceManager<P> {

}
