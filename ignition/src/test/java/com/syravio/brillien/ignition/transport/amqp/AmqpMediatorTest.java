/*
 * Runs the shared round-trip tests over AMQP on a local broker: both mediators use port 5672 with
 * guest credentials and differ only in queue name, the server's queue being named like the
 * recipient the shared tests address.
 */
package com.syravio.brillien.ignition.transport.amqp;

import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.ignition.transport.MediatorRoundTripTest;

import org.junit.jupiter.api.BeforeAll;

/** Two mediators on the rabbitmq-server of .ci/brokers (localhost:5672, guest). */
class AmqpMediatorTest extends MediatorRoundTripTest {

    static AmqpMediator mediator(String queuename) {
        Configuration configuration = new Configuration();
        configuration.setPort(5672);
        configuration.setUsername("guest");
        configuration.setPassword("guest");
        configuration.setQueuename(queuename);
        return configuration.createAmqpMediator();
    }

    @BeforeAll
    static void connect() throws Exception {
        // Probes the port first, so the broker script runs only when nothing listens there yet.
        startBrokers(5672);
        client = mediator("client");
        server = mediator("greeter");
        // The Greeter type is registered before the server starts listening, and the client
        // connects last.
        server.addMessageProcessorType(Greeter.class);
        server.startListening();
        client.connect();
    }
}
