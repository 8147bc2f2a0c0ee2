package com.syravio.brillien.kernel.axiom.atomic;

import com.syravio.brillien.kernel.axiom.transport.Communication;

/**
 * A flow that manages presence managers or boards.
 */
public interface Commander <P extends Presence, C extends Communication, R> extends Flow<P, C, R> {
}
