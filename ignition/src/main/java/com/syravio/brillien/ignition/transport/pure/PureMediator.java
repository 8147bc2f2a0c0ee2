/*
 * Posts each communication's JSON text to the dispatcher URL and, for a request, parses the reply
 * body back into the answering communication.
 */
package com.syravio.brillien.ignition.transport.pure;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.brillien.ignition.transport.WebMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.json.JsonServices;

import java.net.http.HttpResponse;
import java.util.HashMap;

/**
 * Sends each communication as its JSON form in the body of an HTTP POST to the dispatcher URL (a
 * Pure servlet); the reply body of a request (type 1) is the answering communication.
 */
public class PureMediator extends WebMediator {

    public PureMediator(String senderName, String protocol, String host, int port, String dispatcherPath) {
        super(senderName, protocol, host, port, dispatcherPath);
    }

    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        HttpResponse<String> response;
        try {
            // A BrillienException from post passes through unchanged; any other failure becomes a
            // -32603 error naming the target URL.
            response = post(builder.toString(), TransportStatics.TRANSPORT_MIME_TYPE, getMessageToSend(communication), timeoutMillis, httpHeaders);
        } catch (BrillienException e) {
            throw e;
        } catch (Exception e) {
            throw new BrillienException(-32603, "Cannot reach " + builder + ": " + e.getMessage(), e);
        }
        if (communication.getMessageType() == null || communication.getMessageType() != Communication.TYPE_GET) {
            // For a one-way message only the status matters: any code of 300 or more throws with
            // the body as its message, and a successful body is ignored.
            if (response.statusCode() >= 300) {
                throw new BrillienException(response.statusCode(), response.body());
            }
            return null;
        }
        BrillienCommunication answer;
        try {
            answer = JsonServices.parseJSON(response.body(), BrillienCommunication.class);
        } catch (Exception e) {
            // A body that does not parse as a communication is reported with its HTTP status and
            // raw body.
            throw new BrillienException(response.statusCode(), response.body());
        }
        return answerTo(communication, answer);
    }
}
