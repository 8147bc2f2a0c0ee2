package com.syravio.brillien.ignition.transport.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MqMediatorTest {

    static MqMediator client = new MqMediator("client", "client");
    static MqMediator server = new MqMediator("greeter", "greeter");

    /** Answers "greet" with a greeting and any other subject with an error. */
    public static class Greeter implements MessageProcessor<BrillienCommunication> {
        private BrillienCommunication request;

        public void init(BrillienCommunication request) {
            this.request = request;
        }

        public void run() {
            try {
                server.sendCommunication("greet".equals(request.getSubject())
                        ? request.prepareForResponse("Hello " + request.getParameters().get("name"))
                        : request.prepareForError(-32001, "No such service", request.getSubject()));
            } catch (BrillienException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeAll
    static void connect() throws BrillienException {
        server.addMessageProcessorType(Greeter.class);
        server.connect();
        client.connect();
    }

    @AfterAll
    static void disconnect() throws BrillienException {
        client.disconnect();
        server.disconnect();
    }

    @Test
    void getIsAnsweredByTheProcessorBehindTheOtherMediator() throws BrillienException {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", "World");
        BrillienCommunication answer = client.sendGet(null, 5000, "greeter", null, "greet", parameters);
        assertEquals("Hello World", answer.acquireResponse(String.class));
        assertEquals("client", answer.getRecipient());
        assertEquals(5, answer.getMessageType());
    }

    @Test
    void errorAnswerAndUnknownRecipientFail() {
        BrillienException error = assertThrows(BrillienException.class,
                () -> client.sendGet(null, 5000, "greeter", null, "shout", null));
        assertEquals(-32001, error.getErrorCode());
        assertEquals("No such service", error.getMessage());
        assertThrows(BrillienException.class, () -> client.sendGet(null, 300, "nobody", null, "greet", null));
    }
}
