/*
 * Checks BrillienServices.isConvenientVersion with a requested version text and an offered float
 * version: a plain number must match exactly, a trailing "+" accepts that version or higher, and a
 * trailing "-" accepts that version or lower.
 */
package com.syravio.brillien.core.management;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BrillienServicesTest {

    @Test
    void exactVersionMatchesOnlyItself() {
        // A null request is accepted, shown here with an offered 3.0.
        assertTrue(BrillienServices.isConvenientVersion(null, 3.0f));
        assertTrue(BrillienServices.isConvenientVersion("1.5", 1.5f));
        assertFalse(BrillienServices.isConvenientVersion("1.5", 1.6f));
    }

    @Test
    void plusMeansAtLeast() {
        assertTrue(BrillienServices.isConvenientVersion("1.5+", 1.5f));
        assertTrue(BrillienServices.isConvenientVersion("1.5+", 2.0f));
        assertFalse(BrillienServices.isConvenientVersion("1.5+", 1.4f));
    }

    @Test
    void minusMeansAtMost() {
        assertTrue(BrillienServices.isConvenientVersion("1.5-", 1.5f));
        assertTrue(BrillienServices.isConvenientVersion("1.5-", 1.0f));
        assertFalse(BrillienServices.isConvenientVersion("1.5-", 2.0f));
    }
}
