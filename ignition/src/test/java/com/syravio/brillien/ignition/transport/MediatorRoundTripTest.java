package com.syravio.brillien.ignition.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;

import java.net.Socket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Two mediators of one transport exchange GETs and their RESULTs, and an ERROR answer; each
 * subclass connects its own two in a @BeforeAll, the server with the Greeter processor behind it.
 */
public abstract class MediatorRoundTripTest {

    protected static BrillienMediator client;
    protected static BrillienMediator server;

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

    /** Starts the servers of .ci/brokers when the port does not answer. */
    protected static void startBrokers(int port) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return;
        } catch (java.io.IOException e) {
            new ProcessBuilder("bash", "../.ci/brokers").inheritIO().start().waitFor();
        }
    }

    @AfterAll
    static void disconnect() throws BrillienException {
        client.disconnect();
        server.disconnect();
    }

    @Test
    void getsAreAnsweredByTheProcessorBehindTheOtherMediator() throws BrillienException {
        BrillienCommunication greeting = client.sendGet(null, 5000, "greeter", null, "greet", Map.of("name", "World"));
        assertEquals("Hello World", greeting.acquireResponse(String.class));
        assertEquals(Communication.TYPE_RESULT, greeting.getMessageType());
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
