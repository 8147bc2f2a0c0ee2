package com.syravio.brillien.core.component.spi.states;

import com.syravio.brillien.core.component.spi.AbstractState;

/**
 * Default out-going state implementation, with name-features
 */
public class DefaultExitState extends AbstractState {
	
	/**
	 * Empty Constructor, if the State is to be set up manually
	 */
	public DefaultExitState() {		
	}
	
	
	/**
	 * Typical Exit State
	 *
	 * @param name The name of the exit state
	 */
	public DefaultExitState(String name) {
		super(name,false,false, true);
	}

	@Override
	public boolean isExit() {
		// Always true regardless of setExit, so even an instance built by the empty constructor
		// counts as an exit.
		return true;
	}

}
