/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.converters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * A converter of single values is also put on list and map fields: it converts a list element by
 * element and a map value by value, each with itself, so nested lists and maps are converted too.
 */
final class Elements {

    static boolean isContainer(Object in) {
        return in instanceof List || in instanceof Map;
    }

    static Object convert(Object in, UnaryOperator<Object> converter) {
        if (in instanceof List) {
            return ((List<?>) in).stream().map(converter).collect(Collectors.toList());
        }
        Map<Object, Object> converted = new LinkedHashMap<Object, Object>();
        ((Map<?, ?>) in).forEach((key, value) -> converted.put(key, converter.apply(value)));
        return converted;
    }
}
