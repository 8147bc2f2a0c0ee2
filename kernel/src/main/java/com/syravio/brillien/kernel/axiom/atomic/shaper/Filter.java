/*
 * Declares a yes-or-no test on whether a given BrillienException matches.
 */
package com.syravio.brillien.kernel.axiom.atomic.shaper;

import com.syravio.brillien.kernel.BrillienException;

public interface Filter {

    public boolean interestedIn(BrillienException be);
}
