/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

/**
 * Reads a JSON boolean, a "true"/"false" string or a number (not 0 is true) as a Boolean.
 */
public class BooleanConverter implements TypeConverter {

    public Object fromJSON(Object in) {
        if (Elements.isContainer(in)) {
            return Elements.convert(in, this::fromJSON);
        }
        if (in == null || in instanceof Boolean) {
            return in;
        }
        if (in instanceof Number) {
            return ((Number) in).doubleValue() != 0;
        }
        return Boolean.valueOf(in.toString().trim());
    }

    public Object toJSON(Object in) {
        return in;
    }
}
