/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.converters;

import java.time.Instant;
import java.util.Date;

import org.svenson.converter.TypeConverter;

/**
 * A Date travels as epoch milliseconds; an ISO-8601 string is read as well.
 */
public class DateConverter implements TypeConverter {

    public Object fromJSON(Object in) {
        if (Elements.isContainer(in)) {
            return Elements.convert(in, this::fromJSON);
        }
        if (in == null || in instanceof Date) {
            return in;
        }
        if (in instanceof Number) {
            return new Date(((Number) in).longValue());
        }
        String s = in.toString().trim();
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        return Date.from(Instant.parse(s));
    }

    public Object toJSON(Object in) {
        if (Elements.isContainer(in)) {
            return Elements.convert(in, this::toJSON);
        }
        return in == null ? null : ((Date) in).getTime();
    }
}
