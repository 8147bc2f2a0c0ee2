/*
 * Declares a renamable state that reports whether it is init, exit, error or active.
 */
package com.syravio.brillien.kernel.axiom.component;

public interface State {

    public boolean isInit();
    public boolean isExit();
    public boolean isError();
    public boolean isActive();

    public String getName();
    public void setName(String name);
}
