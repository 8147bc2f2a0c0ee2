/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services;

import java.io.File;
import java.util.Arrays;

/**
 * String helpers.
 */
public class StringServices {

    /**
     * Upper-cases the first character only.
     */
    public static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * The class name of a class file from its path relative to root: /x/bin/com/a/B$1.class gives com.a.B$1.
     */
    public static String getClassNameByFileReference(File root, File classFile) {
        String name = root.getAbsoluteFile().toPath().normalize()
                .relativize(classFile.getAbsoluteFile().toPath().normalize()).toString();
        if (name.endsWith(".class")) {
            name = name.substring(0, name.length() - ".class".length());
        }
        return name.replace(File.separatorChar, '.').replace('/', '.');
    }

    /**
     * A readable rendering of the objects, nested arrays included.
     */
    public static String stringify(Object... objects) {
        return Arrays.deepToString(objects);
    }
}
