package com.syravio.brillien.ignition.transport.rest;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.WebMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.json.JsonServices;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.svenson.JSONParser;

/**
 * Maps a communication onto a REST call: POST of the parameters as a JSON object to
 * dispatcherPath/recipient/subject[?apiVersion=..]; for a request (type 1) the JSON reply body is the
 * response, and an error reply's body is the error communication.
 */
public class RestMediator extends WebMediator {

    // HTTP/1.1: by default the JDK client asks a plain http server to upgrade to HTTP/2, and Grizzly,
    // taking the POST for an upgrade, waits for its body until the connection closes.
    protected static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    public RestMediator(String senderName, String protocol, String host, int port, String dispatcherPath) {
        super(senderName, protocol, host, port, dispatcherPath);
    }

    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        HttpResponse<String> response;
        try {
            String base = builder.toString();
            URI uri = URI.create((base.endsWith("/") ? base : base + "/") + communication.getRecipient() + "/" + communication.getSubject()
                    + (communication.getRecipientApiVersion() == null ? "" : "?apiVersion=" + URLEncoder.encode(communication.getRecipientApiVersion(), StandardCharsets.UTF_8)));
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofMillis(timeoutMillis))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(JsonServices.toJSON(communication.getParameters()), StandardCharsets.UTF_8));
            if (httpHeaders != null) {
                for (Map.Entry<String, Object> h : httpHeaders.entrySet()) {
                    request.header(h.getKey(), String.valueOf(h.getValue()));
                }
            }
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new BrillienException(-32603, "Cannot reach " + builder + ": " + e.getMessage(), e);
        }
        if (response.statusCode() >= 300) {
            BrillienCommunication error = null;
            try {
                error = JsonServices.parseJSON(response.body(), BrillienCommunication.class);
            } catch (Exception e) {
            }
            if (error != null) {
                // an error communication is thrown by answerTo
                answerTo(communication, error);
            }
            throw new BrillienException(response.statusCode(), response.body());
        }
        if (communication.getMessageType() == null || communication.getMessageType() != 1) {
            return null;
        }
        String body = response.body();
        return communication.prepareForResponse(body == null || body.isBlank() ? null : new JSONParser().parse(body));
    }
}
