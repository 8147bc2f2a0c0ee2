/*
 * Drives the servlets with HTTP/1.1 requests on loopback: JSON-RPC, PurityServlet, PureServlet,
 * the log catcher's long poll and level setting, and the liaison control commands. The Order
 * annotations fix the sequence, because the last test stops the server the others need. Request
 * bodies are JSON-RPC 2.0 calls from rpc or message envelopes from envelope, sent to paths under
 * Server.http.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.ignition.BrillienContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The servlets over HTTP on loopback; the stop comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpEndpointsTest {

    /**
     * A single client serves every request, including the async long polls in caught.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(Server.http + path));
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        return HTTP.send(request(path).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(request(path).build(), HttpResponse.BodyHandlers.ofString());
    }

    static String rpc(String method, String params) {
        // For example, rpc("greet", "{\"name\":\"Ann\"}") gives
        // {"jsonrpc":"2.0","method":"greet","params":{"name":"Ann"},"id":1}. params is inserted
        // unquoted, so it must already be JSON.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"" + method + "\",\"params\":" + params + ",\"id\":1}";
    }

    static String envelope(String recipient, String subject, String parameters) {
        // messageType is fixed at 1 with sender tester, and parameters is inserted as raw JSON.
        // The log test rewrites the type to 3.
        return "{\"id\":\"c1\",\"messageType\":1,\"sender\":\"tester\",\"recipient\":\"" + recipient + "\",\"subject\":\"" + subject
                + "\",\"parameters\":" + parameters + "}";
    }

    @Test
    @Order(1)
    void jsonRpcCallsThePresenceAndRefusesAnUnknownMethod() throws Exception {
        // The method names a service: greet answers with the greeting, and place starts an Order
        // flow whose result is a non-empty string.
        String answer = post("/jsonrpc", rpc("greet", "{\"name\":\"Ann\"}")).body();
        assertTrue(answer.contains("\"result\":\"Hello, Ann!\""), answer);
        answer = post("/jsonrpc", rpc("place", "{\"item\":\"tea\",\"count\":1}")).body();
        assertTrue(answer.matches(".*\"result\":\"[^\"]+\".*"), answer);
        answer = post("/jsonrpc", rpc("shout", "{\"name\":\"Ann\"}")).body();
        // An unknown method gets an error object that names it.
        assertTrue(answer.contains("\"error\"") && answer.contains("shout"), answer);
    }

    @Test
    @Order(2)
    void purityServletAnswersWithTheResultOrAnError() throws Exception {
        // Timer's callMeBack waits 50 before it answers, and the reply envelope has messageType 5.
        HttpResponse<String> answer = post("/PurityServlet", envelope("Timer", "callMeBack", "{\"timeToWait\":50}"));
        assertTrue(answer.body().contains("\"messageType\":5") && answer.body().contains("\"response\":\"Domo.\""), answer.body());
        // Truncated JSON gets an error envelope of messageType 6 in place of a result.
        answer = post("/PurityServlet", "{\"id\":");
        assertTrue(answer.body().contains("\"messageType\":6"), answer.body());
    }

    @Test
    @Order(3)
    void pureServletAnswersWithTheResultOrAnErrorAnd400() throws Exception {
        HttpResponse<String> answer = post("/PureServlet", envelope("Greeter", "greet", "{\"name\":\"Ann\"}"));
        // Unlike PurityServlet, PureServlet's sendError sets status 400, so success and failure
        // differ in status as well.
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body().contains("\"messageType\":5") && answer.body().contains("\"response\":\"Hello, Ann!\""), answer.body());
        answer = post("/PureServlet", "{\"id\":");
        assertEquals(400, answer.statusCode());
        assertTrue(answer.body().contains("\"messageType\":6"), answer.body());
    }

    /**
     * Long-polls the log catcher from two viewers at once while the trigger logs, until the batch
     * each gets holds a record of the level and message (a batch may close on another record first).
     */
    static boolean caught(String level, String message, Callable<?> trigger) throws Exception {
        // The regex needs the level name, a null thrown and the exact message. The message is not
        // quoted for the regex, so callers pass plain text.
        Pattern record = Pattern.compile("\"level\":\\{\"name\":\"" + level + "\"[^}]*},\"thrown\":null,\"message\":\"" + message + "\"");
        // Up to five rounds, since a batch may close on another record before the wanted one
        // arrives.
        for (int i = 0; i < 5; i++) {
            CompletableFuture<HttpResponse<String>> poll = HTTP.sendAsync(request("/LogCatcherServlet").build(), HttpResponse.BodyHandlers.ofString());
            CompletableFuture<HttpResponse<String>> other = HTTP.sendAsync(request("/LogCatcherServlet").build(), HttpResponse.BodyHandlers.ofString());
            // The half-second head start lets both polls wait before the trigger logs.
            Thread.sleep(500);
            trigger.call();
            // Both viewers must get the record, each waiting up to 10 seconds.
            if (record.matcher(poll.get(10, TimeUnit.SECONDS).body()).find() && record.matcher(other.get(10, TimeUnit.SECONDS).body()).find())
                return true;
        }
        return false;
    }

    @Test
    @Order(4)
    void logCatcherServletSendsRecordsAndSetsTheLevel() throws Exception {
        // a central log record posted as JSON keeps its parameters in order: message, then level
        String presenceLog = envelope("Logger", "presenceLog", "{\"message\":\"caught by the long poll\",\"level\":\"WARNING\"}")
            .replace("\"messageType\":1", "\"messageType\":3");
        assertTrue(caught("WARNING", "caught by the long poll", () -> post("/PurityServlet", presenceLog)));
        // Posting a level name sets it, and FINE must be set for the next record to be caught.
        assertTrue(post("/LogCatcherServlet", "FINE").body().contains("OK. Level: FINE"));
        assertTrue(caught("FINE", "a fine record", () -> {
            BrillienContext.basicLog(Level.FINE, "a fine record");
            return null;
        }));
        // Back to INFO so later logging is not at FINE.
        assertTrue(post("/LogCatcherServlet", "INFO").body().contains("OK. Level: INFO"));
        // An empty body is refused with code -32602.
        String answer = post("/LogCatcherServlet", "").body();
        assertTrue(answer.contains("-32602") && answer.contains("Not proper posted value."), answer);
    }

    @Test
    @Order(5)
    void liaisonControlServletPingsAndRefusesAnUnknownCommand() throws Exception {
        HttpResponse<String> answer = get("/LiaisonControlServlet/pingRunningInstance");
        assertEquals(200, answer.statusCode());
        assertEquals("Done.", answer.body());
        // A name that is not an accepted command gets 400 and "Invalid request!".
        answer = get("/LiaisonControlServlet/restartBrillienInstance");
        assertEquals(400, answer.statusCode());
        assertEquals("Invalid request!", answer.body());
        // a method of the servlet is no command
        answer = get("/LiaisonControlServlet/getServletInfo");
        assertEquals(400, answer.statusCode());
        assertEquals("Invalid request!", answer.body());
    }

    @Test
    @Order(6)
    void stopBrillienInstanceStopsTheServer() throws Exception {
        // The stop command answers "Done." before the server goes down.
        assertEquals("Done.", get("/LiaisonControlServlet/stopBrillienInstance").body());
        // Any answer at all means the server still runs. Only an IOException, such as a refused
        // connection, ends the wait.
        Server.waitFor(() -> {
            try {
                get("/LiaisonControlServlet/pingRunningInstance");
                return false;
            } catch (java.io.IOException refused) {
                return true;
            }
        });
    }
}
