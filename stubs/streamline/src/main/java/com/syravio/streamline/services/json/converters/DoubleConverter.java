/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.converters;

import org.svenson.converter.TypeConverter;

/**
 * Reads a JSON number or string as a Double.
 */
public class DoubleConverter implements TypeConverter {

    public Object fromJSON(Object in) {
        if (Elements.isContainer(in)) {
            return Elements.convert(in, this::fromJSON);
        }
        if (in == null || in instanceof Double) {
            return in;
        }
        if (in instanceof Number) {
            return ((Number) in).doubleValue();
        }
        return Double.valueOf(in.toString().trim());
    }

    public Object toJSON(Object in) {
        return in;
    }
}
