package com.syravio.brillien.core.component.spi.states;

import com.syravio.brillien.core.component.spi.AbstractState;

/**
 * Default starting state implementation, with name-features
 */
public class DefaultInitState extends AbstractState {
	
	/**
	 * Empty Constructor, if the State is to be set up manually
	 */
	public DefaultInitState() {		
	}
	
	
	/**
	 * Typical Init State
	 *
	 * @param name The name of the init state
	 */
	public DefaultInitState(String name) {
		super(name,true,false, false);
	}

	@Override
	public boolean isInit() {
		// Always true, so clearing the field through setActive or setInit does not change this
		// answer.
		return true;
	}
}
