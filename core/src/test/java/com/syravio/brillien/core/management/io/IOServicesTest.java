/*
 * Round-trips a string, a map and a string through IOServices.serializeAll and deSerializeAll,
 * expecting them back equal and in order, and expects an IOException once the serialized bytes
 * lose their last byte.
 */
package com.syravio.brillien.core.management.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IOServicesTest {

    @Test
    void deSerializeAllGivesBackEveryObjectAndThrowsOnCutData() throws Exception {
        byte[] b = IOServices.serializeAll("a", new HashMap<String, Integer>(Map.of("k", 1)), "c");
        assertEquals(List.of("a", Map.of("k", 1), "c"), IOServices.deSerializeAll(b));
        // Dropping one byte leaves the data truncated, and that must surface as IOException rather
        // than as a shorter list.
        assertThrows(IOException.class, () -> IOServices.deSerializeAll(Arrays.copyOf(b, b.length - 1)));
    }
}
