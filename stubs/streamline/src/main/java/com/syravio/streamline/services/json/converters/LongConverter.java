/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

/**
 * Reads a JSON number or string as a Long.
 */
public class LongConverter implements TypeConverter {

    public Object fromJSON(Object in) {
        if (Elements.isContainer(in)) {
            return Elements.convert(in, this::fromJSON);
        }
        if (in == null || in instanceof Long) {
            return in;
        }
        if (in instanceof Number) {
            return ((Number) in).longValue();
        }
        return Long.valueOf(in.toString().trim());
    }

    public Object toJSON(Object in) {
        return in;
    }
}
