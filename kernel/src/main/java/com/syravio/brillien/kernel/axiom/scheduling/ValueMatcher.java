/*
 * Declares a yes-or-no test on a single int value.
 */
package com.syravio.brillien.kernel.axiom.scheduling;

public interface ValueMatcher {

    public boolean match(int value);
}
