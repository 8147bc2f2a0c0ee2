/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.svenson.JSON;
import org.svenson.JSONParser;
import org.svenson.SvensonRuntimeException;
import org.svenson.converter.DefaultTypeConverterRepository;
import org.svenson.info.JavaObjectSupport;
import org.svenson.info.ObjectSupport;
import org.svenson.matcher.PathMatcher;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.converters.BooleanConverter;
import com.syravio.streamline.services.json.converters.DateConverter;
import com.syravio.streamline.services.json.converters.DoubleConverter;
import com.syravio.streamline.services.json.converters.LongConverter;

/**
 * JSON on svenson. One parser and one serializer share an object support whose converter repository
 * holds the library's converters, so that @JSONConverter annotations naming them take effect.
 */
public class JsonServices {

    private static final int ERROR_PARSE = -32700;

    private static final ObjectSupport objectSupport;
    private static final JSONParser parser;
    private static final JSON json;

    static {
        DefaultTypeConverterRepository repository = new DefaultTypeConverterRepository();
        repository.addTypeConverter(new DoubleConverter());
        repository.addTypeConverter(new LongConverter());
        repository.addTypeConverter(new BooleanConverter());
        repository.addTypeConverter(new DateConverter());
        objectSupport = new JavaObjectSupport(repository);
        parser = new JSONParser();
        parser.setObjectSupport(objectSupport);
        // a parsed map keeps its members in the order they were sent
        parser.setInterfaceMappings(Map.of(Collection.class, ArrayList.class, List.class, ArrayList.class, Set.class, HashSet.class,
                Map.class, LinkedHashMap.class));
        json = new JSON(objectSupport, '"');
    }

    public static String toJSON(Object o) throws StreamLineException {
        try {
            return json.forValue(o);
        } catch (SvensonRuntimeException e) {
            throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR, e.getMessage(), null);
        }
    }

    public static <T> T parseJSON(String text, Class<T> type) throws StreamLineException {
        return parseJSON(text, type, null);
    }

    /**
     * Parses with extra type hints. A key is a svenson parse path ("", ".result", ".result[]") or a
     * PathMatcher; the hints hold for this call only.
     */
    public static <T> T parseJSON(String text, Class<T> type, Map<?, Class> typeHints) throws StreamLineException {
        JSONParser p = parser;
        if (typeHints != null && !typeHints.isEmpty()) {
            p = new JSONParser(parser);
            for (Map.Entry<?, Class> hint : typeHints.entrySet()) {
                if (hint.getKey() instanceof PathMatcher) {
                    p.addTypeHint((PathMatcher) hint.getKey(), hint.getValue());
                } else {
                    p.addTypeHint((String) hint.getKey(), hint.getValue());
                }
            }
        }
        try {
            return p.parse(type, text);
        } catch (SvensonRuntimeException e) {
            throw new StreamLineException(ERROR_PARSE, e.getMessage(), text);
        }
    }
}
