/*
 * Turns a communication into a REST call. It builds a URL from the dispatcher base, recipient,
 * subject and optional API version, posts the parameters as JSON, and maps the reply back. An
 * error status always throws, and for a request the parsed JSON body becomes the response payload.
 * For example, a base ending in api with recipient Orders, subject list and version 2 gives
 * .../api/Orders/list?apiVersion=2.
 */
package com.syravio.brillien.ignition.transport.rest;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.WebMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.json.JsonServices;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.svenson.JSONParser;

/**
 * Maps a communication onto a REST call: POST of the parameters as a JSON object to
 * dispatcherPath/recipient/subject[?apiVersion=..]; for a request (type 1) the JSON reply body is the
 * response, and an error reply's body is the error communication.
 */
public class RestMediator extends WebMediator {

    public RestMediator(String senderName, String protocol, String host, int port, String dispatcherPath) {
        super(senderName, protocol, host, port, dispatcherPath);
    }

    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        HttpResponse<String> response;
        try {
            String base = builder.toString();
            // A slash is added only when the base lacks one; the recipient and subject go in
            // unencoded, while the version is URL-encoded.
            String url = (base.endsWith("/") ? base : base + "/") + communication.getRecipient() + "/" + communication.getSubject()
                    + (communication.getRecipientApiVersion() == null ? "" : "?apiVersion=" + URLEncoder.encode(communication.getRecipientApiVersion(), StandardCharsets.UTF_8));
            response = post(url, "application/json", JsonServices.toJSON(communication.getParameters()), timeoutMillis, httpHeaders);
        } catch (Exception e) {
            // Any failure while building the URL, serializing or posting, a BrillienException
            // included, is rewrapped as -32603.
            throw new BrillienException(-32603, "Cannot reach " + builder + ": " + e.getMessage(), e);
        }
        if (response.statusCode() >= 300) {
            BrillienCommunication error = null;
            // A body that is not a communication leaves error null, and the parse failure is
            // dropped.
            try {
                error = JsonServices.parseJSON(response.body(), BrillienCommunication.class);
            } catch (Exception e) {
            }
            if (error != null) {
                // an error communication is thrown by answerTo
                answerTo(communication, error);
            }
            // Reached when the body was not a communication or answerTo returned without throwing;
            // the HTTP status becomes the error code.
            throw new BrillienException(response.statusCode(), response.body());
        }
        if (communication.getMessageType() == null || communication.getMessageType() != Communication.TYPE_GET) {
            return null;
        }
        String body = response.body();
        // A null or blank body gives a null response; otherwise the body is parsed as generic
        // JSON, not into a communication.
        return communication.prepareForResponse(body == null || body.isBlank() ? null : new JSONParser().parse(body));
    }
}
