/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.util.regex.Pattern;

/**
 * Regular expression helpers.
 */
public class RegularServices {

    /**
     * True when the whole input matches regex.
     */
    public static boolean matches(String input, String regex) {
        return input != null && Pattern.matches(regex, input);
    }
}
