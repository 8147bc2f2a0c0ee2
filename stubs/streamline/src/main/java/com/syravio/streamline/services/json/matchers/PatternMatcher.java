/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.json.matchers;

import java.util.regex.Pattern;

import org.svenson.matcher.PathMatcher;

/**
 * Matches svenson parse paths by a regular expression.
 */
public class PatternMatcher implements PathMatcher {

    private final Pattern pattern;

    private PatternMatcher(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * The pattern is a row of "[]" (list) and "{}" (map) pairs, innermost first ("[]{}" is a map of lists).
     * The matcher takes the parse paths that end with that container chain, read outermost first,
     * e.g. ".key[]" for "[]{}".
     */
    public static PatternMatcher createEncapsulationMatcher(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i + 1 < pattern.length(); i += 2) {
            String part = pattern.charAt(i) == '{' ? "\\.[^.\\[\\]]+" : "\\[\\]";
            regex.insert(0, part);
        }
        return new PatternMatcher(".*" + regex + "$");
    }

    public boolean matches(String parsePath, Class typeHint) {
        return parsePath != null && pattern.matcher(parsePath).matches();
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }
}
