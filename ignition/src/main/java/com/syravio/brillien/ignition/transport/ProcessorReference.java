package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;
import com.syravio.streamline.services.reflection.ReflectionReference;

/**
 * A wrapper of MessageProcessor classes based on {@link com.syravio.streamline.services.reflection.ReflectionReference ReflectionReference}.
 *
 */
public class ProcessorReference<M extends MessageProcessor> extends ReflectionReference<M> {

    /**
     * Constructor which saves passed class type for later use.
     *
     * @param typeReference The type of class which is used to instantiate the object.
     */
    public ProcessorReference(Class<M> typeReference){
        // No enclosing instance is kept, so the type must be constructible without one, as a
        // top-level or static nested class is.
        super(typeReference);
    }

    /**
     * Constructor which saves passed class type and outer instance for later use.
     *
     * @param typeReference The type of class which is used to instantiate an object.
     * @param outerInstance The outer instance which object of typeReference is associated with.
     */
    public ProcessorReference(Class<M> typeReference, Object outerInstance){
        // A non-static inner class cannot be constructed without an enclosing instance; this form
        // carries one along.
        super(typeReference,outerInstance);
    }
}
