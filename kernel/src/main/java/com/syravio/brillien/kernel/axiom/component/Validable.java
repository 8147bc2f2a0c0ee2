/*
 * Declares a validity check that reports failure only by throwing BrillienException.
 */
package com.syravio.brillien.kernel.axiom.component;

import com.syravio.brillien.kernel.BrillienException;

public interface Validable {

    public void checkValidity() throws BrillienException;
}
