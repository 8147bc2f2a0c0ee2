package com.syravio.brillien.ignition.transport.pure;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.brillien.ignition.transport.WebMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.json.JsonServices;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each communication as its JSON form in the body of an HTTP POST to the dispatcher URL (a
 * Pure servlet); the reply body of a request (type 1) is the answering communication.
 */
public class PureMediator extends WebMediator {

    // HTTP/1.1: by default the JDK client asks a plain http server to upgrade to HTTP/2, and Grizzly,
    // taking the POST for an upgrade, waits for its body until the connection closes.
    protected static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public PureMediator(String senderName, String protocol, String host, int port, String dispatcherPath) {
        super(senderName, protocol, host, port, dispatcherPath);
    }

    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(builder.toString()))
                    .timeout(Duration.ofMillis(timeoutMillis))
                    .header("Content-Type", TransportStatics.TRANSPORT_MIME_TYPE)
                    .POST(HttpRequest.BodyPublishers.ofString(getMessageToSend(communication), StandardCharsets.UTF_8));
            if (httpHeaders != null) {
                for (Map.Entry<String, Object> h : httpHeaders.entrySet()) {
                    request.header(h.getKey(), String.valueOf(h.getValue()));
                }
            }
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (BrillienException e) {
            throw e;
        } catch (Exception e) {
            throw new BrillienException(-32603, "Cannot reach " + builder + ": " + e.getMessage(), e);
        }
        if (communication.getMessageType() == null || communication.getMessageType() != 1) {
            if (response.statusCode() >= 300) {
                throw new BrillienException(response.statusCode(), response.body());
            }
            return null;
        }
        BrillienCommunication answer;
        try {
            answer = JsonServices.parseJSON(response.body(), BrillienCommunication.class);
        } catch (Exception e) {
            throw new BrillienException(response.statusCode(), response.body());
        }
        return answerTo(communication, answer);
    }
}
