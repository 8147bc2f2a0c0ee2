/*
 * Base for presences whose constructor switches on periodical aspiration once the superclass setup
 * is done.
 */
package com.syravio.brillien.core.component.time;

import com.syravio.brillien.core.component.SuperPresence;

public abstract class CyclicPresence<R> extends SuperPresence<R> {

    public CyclicPresence() {

        super();
        setAspirationPeriodical(true);
    }
}
