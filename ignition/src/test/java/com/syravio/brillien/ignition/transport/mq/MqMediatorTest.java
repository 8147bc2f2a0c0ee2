/*
 * Runs the shared round-trip tests between two mediators inside the JVM, with no broker to start,
 * and adds a check that a GET to a recipient no mediator serves fails.
 */
package com.syravio.brillien.ignition.transport.mq;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syravio.brillien.ignition.transport.MediatorRoundTripTest;
import com.syravio.brillien.kernel.BrillienException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two in-JVM mediators. */
class MqMediatorTest extends MediatorRoundTripTest {

    @BeforeAll
    static void connect() throws BrillienException {
        client = new MqMediator("client", "client");
        server = new MqMediator("greeter", "greeter");
        server.addMessageProcessorType(Greeter.class);
        server.connect();
        client.connect();
    }

    @Test
    void unknownRecipientFails() {
        // The 300 ms timeout bounds the wait when no answer comes.
        assertThrows(BrillienException.class, () -> client.sendGet(null, 300, "nobody", null, "greet", null));
    }
}
