/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.structures.collections;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A LinkedList with convenience constructors and fluent adds.
 */
public class InnerList<T> extends LinkedList<T> {

    public InnerList() {
        super();
    }

    /**
     * A copy of the elements of c; null gives an empty list.
     */
    public InnerList(Collection<? extends T> c) {
        super();
        if (c != null) {
            addAll(c);
        }
    }

    /**
     * The elements of c1 followed by those of c2.
     */
    public InnerList(Collection<? extends T> c1, Collection<? extends T> c2) {
        this(c1);
        if (c2 != null) {
            addAll(c2);
        }
    }

    /**
     * The list of the items; an array passed alone gives its elements.
     */
    @SafeVarargs
    public InnerList(T... items) {
        super();
        add(items);
    }

    /**
     * Appends every element of items (nothing for null) and returns this list.
     */
    public InnerList<T> add(T[] items) {
        if (items != null) {
            for (T item : items) {
                add(item);
            }
        }
        return this;
    }

    /**
     * Appends items as one element, a nested list, and returns this list.
     */
    @SuppressWarnings("unchecked")
    public InnerList<T> add(Collection<? extends T> items) {
        add((T) items);
        return this;
    }

    public Object[] asArray() {
        return toArray();
    }
}
