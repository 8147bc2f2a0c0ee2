/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.structures.collections;

import java.util.LinkedHashMap;

/**
 * A map keeping insertion order, built from alternating keys and values.
 */
public class InnerMap<K, V> extends LinkedHashMap<K, V> {

    public InnerMap() {
        super();
    }

    /**
     * Alternating keys and values: ("a", 1, "b", 2). Values may be null.
     */
    @SuppressWarnings("unchecked")
    public InnerMap(Object... keyValuePairs) {
        super();
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs.");
        }
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
        }
    }
}
