/*
 * Gives a characteristic function that accepts every presence, because its inspect has an empty
 * body and so never signals a rejection.
 */
package com.syravio.brillien.core.component.characteristicFunction;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.component.CharacteristicFunction;
import com.syravio.brillien.kernel.axiom.transport.Communication;

/**
 * The neutral membership test: every presence belongs, so inspect never throws.
 */
public class NullCharacteristicFunction<S extends Presence, C extends Communication, T> implements CharacteristicFunction<S, C, T> {

	/**
	 * The parameter is a raw Presence rather than S, so the type parameters play no part in the
	 * check.
	 */
	@Override
	public void inspect(Presence p) throws BrillienException {
	}
}
