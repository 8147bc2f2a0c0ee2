/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.reflection;

import java.lang.reflect.Constructor;

/**
 * Keeps a class (and, for an inner class, its enclosing instance) to make new instances of it.
 */
public class ReflectionReference<T> {

    private final Class<T> type;
    private final Object outerInstance;

    public ReflectionReference(Class<T> type) {
        this(type, null);
    }

    public ReflectionReference(Class<T> type, Object outerInstance) {
        this.type = type;
        this.outerInstance = outerInstance;
    }

    /**
     * A new instance on each call: through the no-argument constructor, or, with an enclosing
     * instance, through the constructor taking it.
     */
    public T newInstance() throws Exception {
        if (outerInstance == null) {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        }
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(outerInstance)) {
                c.setAccessible(true);
                return type.cast(c.newInstance(outerInstance));
            }
        }
        throw new NoSuchMethodException(type.getName() + " has no constructor taking " + outerInstance.getClass().getName());
    }
}
