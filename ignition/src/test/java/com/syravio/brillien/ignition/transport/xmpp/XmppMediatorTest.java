/*
 * Runs the shared round-trip tests over XMPP against a local server with domain localhost, each
 * account's password derived from its username. After both mediators connect, the client adds the
 * greeter as a contact. Further tests check that roster entry and that the server mediator answers
 * again after its socket is closed under it.
 */
package com.syravio.brillien.ignition.transport.xmpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.ignition.transport.MediatorRoundTripTest;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two mediators on the prosody of .ci/brokers (localhost:5222, domain localhost). */
class XmppMediatorTest extends MediatorRoundTripTest {

    static XmppMediator mediator(String username) {
        Configuration configuration = new Configuration();
        configuration.setPort(5222);
        configuration.setDomain("localhost");
        configuration.setUsername(username);
        // For username "client" this gives "client-secret".
        configuration.setPassword(username + "-secret");
        return configuration.createXmppMediator();
    }

    @BeforeAll
    static void connect() throws Exception {
        startBrokers(5222);
        client = mediator("client");
        server = mediator("greeter");
        server.addMessageProcessorType(Greeter.class);
        server.connect();
        client.connect();
        ((XmppMediator) client).addContact("greeter");
    }

    @Test
    void contactIsOnTheRoster() {
        // The contact added as "greeter" is expected in the roster with the configured domain
        // appended.
        assertTrue(((XmppMediator) client).roster.contains("greeter@localhost"));
    }

    /** The greeter's socket drops: its mediator connects anew and answers over the new connection. */
    @Test
    void getsAreAnsweredAfterTheConnectionDropped() throws Exception {
        // Takes the head of the server's connection queue, then closes the private socket of that
        // connection through reflection, dropping it outside the mediator.
        XMPPConnection dropped = ((XmppMediator) server).connQueue.peek();
        Field socket = XMPPConnection.class.getDeclaredField("socket");
        socket.setAccessible(true);
        ((Socket) socket.get(dropped)).close();
        // Polls at most 100 times at 100 ms, about ten seconds, until the queue head is a
        // connection other than the dropped one; the loop ends quietly if none appears, leaving
        // the GET below to decide.
        for (int i = 0; i < 100 && (((XmppMediator) server).connQueue.peek() == null || ((XmppMediator) server).connQueue.peek() == dropped); i++) {
            Thread.sleep(100);
        }
        assertEquals("Hello World", client.sendGet(null, 5000, "greeter", null, "greet", Map.of("name", "World")).acquireResponse(String.class));
    }
}
