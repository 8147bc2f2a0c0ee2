package com.syravio.brillien.kernel.axiom.atomic.component;

import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.transport.Communication;

import java.util.Comparator;

/**
 * Orders the presences of a unit.
 */
public interface OrderRelation <S extends Presence, C extends Communication, R> extends Comparator<S> {
}
