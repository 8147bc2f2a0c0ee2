/*
 * Declares a Runnable worker that receives its message of type C through init.
 */
package com.syravio.brillien.kernel.axiom.transport;

public interface MessageProcessor <C extends Communication> extends Runnable {

    public void init(C message);
}
