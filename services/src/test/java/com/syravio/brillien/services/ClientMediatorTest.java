/*
 * Calls the example Greeter presence through each mediator kind a client Configuration builds:
 * pure over PurityServlet and PureServlet, websocket, JSON-RPC and REST. Each call uses a fresh
 * mediator and disconnects it afterwards. An unknown service must come back as a BrillienException
 * with its code and message.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.Configuration;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A client program's mediators, made from a Configuration, calling the example presence over loopback. */
class ClientMediatorTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    static Configuration configuration(String dispatcherPath) throws Exception {
        // The port comes from the running server. A null dispatcherPath is written by string
        // concatenation as the text "null" inside quotes.
        return JsonServices.parseJSON("{\"senderName\":\"client\",\"port\":" + BrillienContext.WEBSERVER_PORT + ",\"dispatcherPath\":\""
                + dispatcherPath + "\",\"wsUrl\":\"" + Server.ws + "/PureWebSocketApplication\"}", Configuration.class);
    }

    static String call(BrillienMediator mediator, String service) throws Exception {
        try {
            // A GET of the given service on Greeter version 1.0 with name Ann, whose response is
            // read as a String.
            BrillienCommunication request = mediator.prepareNewCommunication("Greeter", "1.0", service, Communication.TYPE_GET,
                    new InnerMap<String, Object>("name", "Ann"));
            return mediator.sendCommunication(request).acquireResponse(String.class);
        } finally {
            // Disconnecting in finally releases the mediator even when the call throws, as in the
            // unknown service test.
            mediator.disconnect();
        }
    }

    @Test
    void pure() throws Exception {
        // Both servlet paths must give the same answer.
        assertEquals("Hello, Ann!", call(configuration("/PurityServlet").createPureMediator(), "greet"));
        assertEquals("Hello, Ann!", call(configuration("/PureServlet").createPureMediator(), "greet"));
    }

    @Test
    void websocket() throws Exception {
        assertEquals("Hello, Ann!", call(configuration(null).createWebsocketMediator(), "greet"));
    }

    @Test
    void jsonRpc() throws Exception {
        assertEquals("Hello, Ann!", call(configuration(BrillienContext.WEBSERVER_JSONRPC_TRANSPORT_PATH).createJsonRpcMediator(), "greet"));
    }

    @Test
    void rest() throws Exception {
        assertEquals("Hello, Ann!", call(configuration(BrillienContext.WEBSERVER_REST_SERVLET_PATH).createRestMediator(), "greet"));
    }

    @Test
    void unknownServiceIsAnError() throws Exception {
        // Greeter has no shout service, so the REST answer surfaces as an exception with code
        // -32600.
        BrillienException e = assertThrows(BrillienException.class, () -> call(configuration(BrillienContext.WEBSERVER_REST_SERVLET_PATH).createRestMediator(), "shout"));
        assertEquals(-32600, e.getErrorCode());
        assertEquals("Wrong message processor has been invoked.", e.getMessage());
    }
}
