/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random numbers and random ids.
 */
public class MathServices {

    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static Random random = new SecureRandom();

    /**
     * A random id of 24 characters [A-Za-z0-9].
     */
    public static String newAlnumId() {
        StringBuilder sb = new StringBuilder(24);
        for (int i = 0; i < 24; i++) {
            sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        }
        return sb.toString();
    }
}
