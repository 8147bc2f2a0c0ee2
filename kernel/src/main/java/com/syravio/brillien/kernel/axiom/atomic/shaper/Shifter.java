/*
 * Declares a mapping that takes one BrillienException and returns a BrillienException in its
 * place.
 */
package com.syravio.brillien.kernel.axiom.atomic.shaper;

import com.syravio.brillien.kernel.BrillienException;

public interface Shifter {

    public BrillienException transform(BrillienException informException);
}
