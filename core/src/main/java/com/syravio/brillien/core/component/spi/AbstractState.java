package com.syravio.brillien.core.component.spi;

import com.syravio.brillien.kernel.axiom.component.State;

/**
 * Typically a state is a fixed {@link String} Identifiable marker identifying a
 * location of a states-evolution. A couple of such states could be, in process
 * calculation for example:
 * <ul>
 * <li>initialized; normal_started; executing; completed; etc..</li>
 * </ul>
 */
public abstract class AbstractState implements State {

    /**
     * Identified state
     */
    public static final String COLLABLE_INIT_NAME = "CallableInit";
    /**
     * Identified state
     */
    public static final String COLLABLE_EXIT_NAME = "CallableExit";
    /**
     * Identified state
     */
    public static final String COLLABLE_ERROR_NAME = "CallableError";
    /**
     * Whether this state is the active one
     */
    protected boolean active = false;

    /**
     * These flags are independent, and nothing here stops a state from being init and exit at the
     * same time.
     */
    protected boolean init;
    protected boolean error;
    protected boolean exit;
    protected String name;

    /**
     * Empty Constructor, if the State is to be set up manually
     */
    public AbstractState() {
    }

    /**
     * Meta-attributes Constructor, for the State
     *
     * @param name
     * @param init
     * @param error
     * @param exit
     */
    public AbstractState(String name, boolean init, boolean error, boolean exit) {
        super();
        this.name = name;
        this.init = init;
        this.error = error;
        this.exit = exit;
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public boolean isExit() {
        return exit;
    }


    /**
     * @return the init
     */
    public boolean isInit() {
        return init;
    }

    /**
     * Sets /Unsets the State as the Active one<br>
     * Activating a state will decidte its state as not-in-the-initiate
     * state-of-the-collectionc
     *
     * @param active the status
     */
    public void setActive(boolean active) {
        // Any call, even with false, clears init, so a state leaves the initial position once it
        // has been activated or deactivated.
        this.init = false;
        this.active = active;
    }

    /**
     * Is the state the active one
     *
     * @return whether the state is active
     */
    public boolean isActive() {
        return active;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param init the init to set
     */
    public void setInit(boolean init) {
        this.init = init;
    }

    /**
     * @param error the error to set
     */
    public void setError(boolean error) {
        this.error = error;
    }

    /**
     * @param exit the exit to set
     */
    public void setExit(boolean exit) {
        this.exit = exit;
    }

    /**
     * Compare equality between the current State and another, taking their
     * {@linkplain #getName() states naming}
     *
     * @param other The state to compare
     * @return if both states equates.
     */
    public boolean equals(AbstractState other) {
        // Equality uses the name only, so states with the same name but different flags are equal.
        // A null name on this side, or a null other, throws NullPointerException.
        return this.name.equals(other.name);
    }

    @Override
    public boolean equals(Object o) {
        // Only AbstractState instances can be equal. Any other State implementation never matches.
        return o instanceof AbstractState && equals((AbstractState) o);
    }

    @Override
    public int hashCode() {
        // The name alone, as equals uses it, so equal states meet in hash sets and maps.
        return name == null ? 0 : name.hashCode();
    }

}
