package com.syravio.brillien.kernel.axiom.transport;

import com.syravio.brillien.kernel.BrillienException;

public interface Manager <M extends Mediator> {
    /**
     * Creates an account for the given mediator; failures surface as BrillienException.
     */
    public void createAccountFor(M mediator) throws BrillienException;
}
