/*
 * Opens real websocket connections on loopback to each application and checks its replies. Client
 * is a JDK WebSocket.Listener that joins message fragments and queues each whole message as a
 * String for text or a byte[] for binary, together with the close code. PureClient uses the
 * project's own client and exposes how many answer queues it still holds. The tests share the
 * running server; the delegator test sets an adapter on the shared application instance, and that
 * adapter stays in place afterwards.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.services.websocket.applications.DelegatorWebSocketApplication;
import com.syravio.brillien.services.websocket.applications.purity.PuritySocketClient;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.glassfish.grizzly.websockets.WebSocketAdapter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.svenson.matcher.PathMatcher;

/** The websocket applications over real sockets on loopback. */
class WebSocketEndpointsTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    /** Collects the whole messages (String or byte[]) and the close code of one connection. */
    static class Client implements WebSocket.Listener {
        /**
         * Only whole messages are queued, so next() gives one complete reply per call.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Completed with the close status code when the server closes.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Text and binary fragments build up in these until a frame arrives with last set to true.
         */
        final StringBuilder text = new StringBuilder();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        WebSocket socket;

        Client(String application) {
            // join blocks until the handshake is done; the URL is Server.ws, a slash, and the
            // application name.
            socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(Server.ws + "/" + application), this).join();
        }

        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            // A message is queued and the buffer reset only on its last fragment.
            if (last) {
                received.add(text.toString());
                text.setLength(0);
            }
            // The JDK delivers one more message per request; without this, nothing after the first
            // message would arrive.
            webSocket.request(1);
            return null;
        }

        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Copies the bytes out because the JDK may reuse the buffer once this method returns.
            byte[] part = new byte[data.remaining()];
            data.get(part);
            bytes.writeBytes(part);
            if (last) {
                received.add(bytes.toByteArray());
                bytes.reset();
            }
            webSocket.request(1);
            return null;
        }

        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Callers wait on this future, e.g. for 1002 after a malformed envelope.
            closed.complete(statusCode);
            return null;
        }

        Client send(String message) {
            // join waits until the whole message is sent; returning this allows send(..).next().
            socket.sendText(message, true).join();
            return this;
        }

        Client send(byte[] message) {
            socket.sendBinary(ByteBuffer.wrap(message), true).join();
            return this;
        }

        <T> T next() throws InterruptedException {
            // Waits at most 10 seconds and gives null if nothing arrived. The cast is unchecked,
            // so a wrong expected type fails only where the value is used.
            return (T) received.poll(10, TimeUnit.SECONDS);
        }
    }

    /** The project's client of the pure websocket; answers come back by the id of the call. */
    static class PureClient extends PuritySocketClient {
        PureClient() throws Exception {
            // Talks to the pure websocket application.
            super(Server.ws + "/PureWebSocketApplication");
        }

        String call(String recipient, String subject, Object... parameters) throws Exception {
            BrillienCommunication comm = new BrillienCommunication();
            comm.setMessageType(BrillienCommunication.TYPE_GET);
            comm.setSender("tester");
            comm.setRecipient(recipient);
            comm.setSubject(subject);
            // Parameters come as name and value in turn, e.g. "name", "Ann".
            comm.setParameters(new InnerMap<String, Object>(parameters));
            // The null hint map is cast so that the overload taking path hints is chosen.
            return pathHints ? sendMessage(comm, (Map<PathMatcher, Class>) null, String.class) : sendMessage(comm, String.class);
        }

        /** Calls go through the overload that takes type hints by path. */
        boolean pathHints;

        /** The calls whose answer queue is still registered. */
        int waiting() {
            // responseQueues is the inherited map of calls still waiting for their answer.
            return responseQueues.size();
        }
    }

    static String rpc(String method) {
        // A JSON-RPC 2.0 request with the named parameter name=Ann and id 1.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":{\"name\":\"Ann\"},\"id\":1}";
    }

    @Test
    void helloAnswersTextAndBinary() throws Exception {
        Client hello = new Client("HelloWebSocketApplication");
        // Hello answers "Hello!" to text, and to any binary message with the UTF-8 bytes of that
        // same text.
        assertEquals("Hello!", hello.send("hi").next());
        assertArrayEquals("Hello!".getBytes(StandardCharsets.UTF_8), hello.send(new byte[] { 1 }).next());
    }

    @Test
    void jsonRpcCallsThePresenceAndRefusesAnUnknownMethod() throws Exception {
        Client rpc = new Client("JsonRpcWebSocketApplication");
        // The explicit <String> is needed because the type of next() cannot be inferred from the
        // contains call.
        assertTrue(rpc.send(rpc("greet")).<String>next().contains("\"result\":\"Hello, Ann!\""));
        // The error for an unknown method names that method.
        String answer = rpc.send(rpc("shout")).next();
        assertTrue(answer.contains("\"error\"") && answer.contains("shout"), answer);
    }

    @Test
    void gzippedJsonRpcAnswersGzippedAndRefusesPlainBytes() throws Exception {
        Client rpc = new Client("GZippedJsonRpcWebSocketApplication");
        // The request is gzipped going out and the answer gunzipped coming back.
        assertTrue(IOServices.gzipDecompress(rpc.send(IOServices.gzipCompress(rpc("greet"))).next()).contains("\"result\":\"Hello, Ann!\""));
        // Plain bytes still get a gzipped answer, an error envelope.
        String answer = IOServices.gzipDecompress(rpc.send("not gzipped".getBytes(StandardCharsets.UTF_8)).next());
        assertTrue(answer.contains("\"error\""), answer);
        // one reply for the bad frame: the next one answers the next call
        answer = IOServices.gzipDecompress(rpc.send(IOServices.gzipCompress(rpc("greet"))).next());
        assertTrue(answer.contains("\"result\":\"Hello, Ann!\""), answer);
    }

    @Test
    void pureWebSocketCallsTimerAndRefusesBadEnvelopes() throws Exception {
        PureClient pure = new PureClient();
        // Timer's callMeBack takes a long wait time, so 50L, and answers "Domo.".
        assertEquals("Domo.", pure.call("Timer", "callMeBack", "timeToWait", 50L));
        assertEquals("Hello, Ann!", pure.call("Greeter", "greet", "name", "Ann"));
        // A call with no subject is refused with a message containing "invalid".
        BrillienException error = assertThrows(BrillienException.class, () -> pure.call("Greeter", null));
        assertTrue(error.getMessage().contains("invalid"), error.getMessage());
        // From here on, calls go through the overload with path hints, and both the success and
        // the refusal are checked again.
        pure.pathHints = true;
        assertEquals("Hello, Ann!", pure.call("Greeter", "greet", "name", "Ann"));
        assertThrows(BrillienException.class, () -> pure.call("Greeter", null));
        // an answered or refused call leaves no answer queue behind
        assertEquals(0, pure.waiting());
        // A truncated JSON envelope sent over a plain connection.
        Client raw = new Client("PureWebSocketApplication").send("{\"id\":");
        // 1002 is the websocket close code for a protocol error.
        assertEquals(1002, raw.closed.get(10, TimeUnit.SECONDS));
    }

    @Test
    void delegatorHandsMessagesToItsAdapter() throws Exception {
        // Sent while no adapter is set yet.
        Client delegated = new Client("DelegatorWebSocketApplication").send("dropped");
        // Gives "dropped" time to be handled before the adapter is set. If it were echoed later,
        // next() would return "echo dropped" and the assertion would fail.
        Thread.sleep(300);
        // The application is a single shared instance, so this adapter applies to every later
        // connection.
        DelegatorWebSocketApplication.getWebSocketApplicationInstance().setWebSocketAdapter(new WebSocketAdapter() {
            public void onMessage(org.glassfish.grizzly.websockets.WebSocket socket, String text) {
                socket.send("echo " + text);
            }
        });
        assertEquals("echo passed", delegated.send("passed").next());
    }

    @Test
    void logCatcherSendsRecordsAtTheLevelSet() throws Exception {
        Client logs = new Client("LogCatcherWebSocketApplication");
        // "LOUD" is not a Level name, and the connection is still expected to be open at the end.
        // "WARNING" then sets the level.
        logs.send("LOUD").send("WARNING");
        // An array so the lambda can change the round counter.
        int[] round = { 0 };
        // Each round logs an info and a warning tagged with the round number. If this round's info
        // record arrives, the level is not yet applied and the poll goes on; if its warning
        // arrives first, the poll ends.
        Server.waitFor(() -> {
            round[0]++;
            BrillienContext.basicLog(Level.INFO, "info " + round[0]);
            BrillienContext.basicLog(Level.WARNING, "warning " + round[0]);
            // Each next() waits up to 10 seconds, and null ends the reading for this round.
            for (String record; (record = logs.next()) != null; ) {
                if (record.contains("\"info " + round[0] + "\""))
                    return false;
                if (record.contains("\"warning " + round[0] + "\""))
                    return true;
            }
            return false;
        });
        // The server has kept the connection open through both messages.
        assertFalse(logs.socket.isInputClosed());
    }
}
