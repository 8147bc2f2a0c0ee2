package com.syravio.brillien.ignition.transport.jsonrpc;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.WebMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.util.HashMap;

/**
 * Carries communications as JSON-RPC calls to the server's JSON-RPC transport endpoint: a
 * communication is the single positional parameter of "BrillienJsonRpcTransport:send", whose
 * result is the answer of a request; communications addressed to this entity are fetched by a
 * {@link JsonRpcPoller} ("BrillienJsonRpcTransport:poll").
 */
public class JsonRpcMediator extends WebMediator {

    protected JsonRpcPoller poller;

    public JsonRpcMediator(String senderName, String protocol, String host, int port, String dispatcherPath) {
        super(senderName, protocol, host, port, dispatcherPath);
    }

    /**
     * The URL of the JSON-RPC transport endpoint.
     */
    public String getUrl() {
        return builder.toString();
    }

    @Override
    public void startListening() throws BrillienException {
        poller = new JsonRpcPoller(this, mediatorEntity());
        ThreadServices.getStpe().execute(poller);
    }

    @Override
    public void disconnect() throws BrillienException {
        if (poller != null) {
            poller.setListen(false);
        }
        super.disconnect();
    }

    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        JsonRpcCommunication answer;
        try {
            answer = (JsonRpcCommunication) HttpServices.sendJsonRpcMessage(getUrl(), "BrillienJsonRpcTransport:send",
                    new InnerList(communication), new InnerMap(".result", JsonRpcCommunication.class));
        } catch (StreamLineException e) {
            throw new BrillienException(e.getErrorCode(), e.getMessage(), e.getPayLoad());
        }
        if (communication.getMessageType() == null || communication.getMessageType() != Communication.TYPE_GET) {
            return null;
        }
        return answerTo(communication, answer);
    }
}
