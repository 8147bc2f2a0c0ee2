/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public class OperationServices {

    /**
     * A new array of componentType holding the elements of array from index from to the end.
     */
    public static Object tail(Object[] array, int from, Class componentType) {
        int length = Math.max(0, array.length - from);
        Object result = Array.newInstance(componentType, length);
        if (length > 0) {
            System.arraycopy(array, from, result, 0, length);
        }
        return result;
    }
}
