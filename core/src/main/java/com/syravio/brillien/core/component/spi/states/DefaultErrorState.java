package com.syravio.brillien.core.component.spi.states;

import com.syravio.brillien.core.component.spi.AbstractState;

/**
 * Default error state implementation, with name-features
 */
public class DefaultErrorState extends AbstractState {

	/**
	 * Empty Constructor, if the State is to be set up manually
	 */
	public DefaultErrorState() {
	}

	/**
	 * Typical Error State
	 *
	 * @param name The name of the error state
	 */
	public DefaultErrorState(String name) {
		super(name,false,true, false);
	}

	@Override
	public boolean isError() {
		// Always true regardless of setError, so even an instance built by the empty constructor
		// counts as an error.
		return true;
	}

}
