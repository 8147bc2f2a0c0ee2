package com.syravio.brillien.core.component.spi.states;

import com.syravio.brillien.core.component.spi.AbstractState;

/**
 * Default middle state implementation, with name-features
 */
public class DefaultInnerState extends AbstractState {
	
	/**
	 * Empty Constructor, if the State is to be set up manually
	 */
	public DefaultInnerState() {		
	}
	
	
	/**
	 * Typical Inner State
	 *
	 * @param name The name of the inner state
	 */
	public DefaultInnerState(String name) {
		// All three flags are false, so an inner state is neither a start, an end nor an error.
		super(name,false,false, false);
	}

}
