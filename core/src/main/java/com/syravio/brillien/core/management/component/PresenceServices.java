/*
 * Gives the name a Presence class is known by: the non-empty name from its PresenceService
 * annotation, or else the class's simple name.
 */
package com.syravio.brillien.core.management.component;

import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.axiom.atomic.Presence;

public class PresenceServices {

	public static <C extends Presence> String getPresenceName(
			Class<C> PresenceClass) {
		PresenceService service = PresenceClass
				.getAnnotation(PresenceService.class);
		return service != null && !service.name().equals("") ? service.name()
				: PresenceClass.getSimpleName();
	}
}
