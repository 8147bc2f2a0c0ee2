package com.syravio.brillien.ignition.transport.xmpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Two mediators on the prosody of .ci/brokers (localhost:5222, domain localhost). */
class XmppMediatorTest {

    static XmppMediator client;
    static XmppMediator server;

    /** Answers "greet" with a greeting, "sum" with the sum of its numbers and anything else with an error. */
    public static class Greeter implements MessageProcessor<BrillienCommunication> {
        private BrillienCommunication request;

        public void init(BrillienCommunication request) {
            this.request = request;
        }

        public void run() {
            try {
                Map<String, Object> p = request.getParameters();
                server.sendCommunication("greet".equals(request.getSubject()) ? request.prepareForResponse("Hello " + p.get("name"))
                        : "sum".equals(request.getSubject()) ? request.prepareForResponse(((List<Number>) p.get("numbers")).stream().mapToInt(Number::intValue).sum())
                        : request.prepareForError(-32001, "No such service", request.getSubject()));
            } catch (BrillienException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static XmppMediator mediator(String username) {
        Configuration configuration = new Configuration();
        configuration.setPort(5222);
        configuration.setDomain("localhost");
        configuration.setUsername(username);
        configuration.setPassword(username + "-secret");
        return configuration.createXmppMediator();
    }

    static void startBrokers(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return;
        } catch (java.io.IOException e) {
            new ProcessBuilder("bash", "../.ci/brokers").inheritIO().start().waitFor();
        }
    }

    @BeforeAll
    static void connect() throws Exception {
        startBrokers(5222);
        client = mediator("client");
        server = mediator("greeter");
        server.addMessageProcessorType(Greeter.class);
        server.connect();
        client.connect();
        client.addContact("greeter");
    }

    @AfterAll
    static void disconnect() throws BrillienException {
        client.disconnect();
        server.disconnect();
    }

    @Test
    void getsAreAnsweredByTheProcessorBehindTheOtherMediator() throws BrillienException {
        assertTrue(client.ros.contains("greeter@localhost"));
        BrillienCommunication greeting = client.sendGet(null, 5000, "greeter", null, "greet", Map.of("name", "World"));
        assertEquals("Hello World", greeting.acquireResponse(String.class));
        assertEquals(5, greeting.getMessageType());
        assertEquals(6, client.sendGet(null, 5000, "greeter", null, "sum", Map.of("numbers", List.of(1, 2, 3))).acquireResponse(Integer.class));
    }

    @Test
    void errorAnswerFails() {
        BrillienException error = assertThrows(BrillienException.class,
                () -> client.sendGet(null, 5000, "greeter", null, "shout", Map.of()));
        assertEquals(-32001, error.getErrorCode());
        assertEquals("No such service", error.getMessage());
    }
}
