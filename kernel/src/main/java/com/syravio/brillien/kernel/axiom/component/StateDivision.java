/*
 * Declares a check of whether moving from one State to another is allowed.
 */
package com.syravio.brillien.kernel.axiom.component;

public interface StateDivision {

    public boolean isValidTransition (State origin, State dest);
}
