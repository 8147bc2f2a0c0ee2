/*
 * A ValueMatcher that accepts every int value, including zero and negatives.
 */
package com.syravio.brillien.kernel.axiom.scheduling;

public class AlwaysTrueValueMatcher implements ValueMatcher {

    @Override
    public boolean match(int value) {
        return true;
    }
}
