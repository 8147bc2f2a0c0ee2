package com.syravio.brillien.ignition.transport.websocket;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.websocket.WebSocketClient;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Carries communications as JSON text frames over a websocket to the server's Pure websocket
 * application. The connection opens when the mediator is built. Answers (types 5 and 6) are paired
 * with the waiting request by original id; other incoming communications go to the listeners and
 * the message processors. Binary frames are gzip-compressed JSON.
 */
public class WebsocketMediator extends BrillienMediator<BrillienCommunication> {

    protected String senderName;
    protected WebSocketClient client;

    public WebsocketMediator(String senderName, String wsUrl, String keystoreFile, String keystorePassword, String keystoreType,
            String truststoreFile, String truststorePassword, String truststoreType) throws StreamLineException {
        super();
        this.senderName = senderName;
        this.client = new WebSocketClient(wsUrl, keystoreFile, keystorePassword, keystoreType, truststoreFile, truststorePassword, truststoreType) {
            @Override
            public void onMessage(String text) {
                received(text);
            }

            @Override
            public void onMessage(byte[] data) {
                try {
                    received(IOServices.gzipDecompress(data));
                } catch (StreamLineException e) {
                    BrillienContext.exceptionLog(WebsocketMediator.class.getName(), "onMessage", e);
                }
            }
        };
    }

    protected void received(String text) {
        try {
            BrillienCommunication communication = JsonServices.parseJSON(text, BrillienCommunication.class);
            if (completesRequest(communication)) {
                return;
            }
            for (CommunicationListener<BrillienCommunication> listener : getCommunicationListeners()) {
                listener.received(communication);
            }
            receiveCommunication(communication);
        } catch (Exception e) {
            BrillienContext.exceptionLog(getClass().getName(), "onMessage", e);
        }
    }

    /**
     * Nothing to do: the connection opened when the mediator was built.
     */
    @Override
    public void connect() throws BrillienException {
    }

    @Override
    public void disconnect() throws BrillienException {
        client.getSocket().close();
    }

    /**
     * Nothing to do: incoming frames are handled from the start.
     */
    @Override
    public void startListening() throws BrillienException {
    }

    @Override
    public String mediatorEntity() {
        return senderName;
    }

    /**
     * Sends the communication; for a request (type 1) waits up to timeoutMillis for the answer, an
     * error answer being thrown as BrillienException. Other types give null.
     */
    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        boolean request = communication.getMessageType() != null && communication.getMessageType() == Communication.TYPE_GET;
        String key = communication.getOriginalId();
        BlockingQueue<BrillienCommunication> slot = new ArrayBlockingQueue<>(1);
        if (request) {
            pendingAnswers.put(key, slot);
        }
        try {
            client.getSocket().sendTextMessage(getMessageToSend(communication));
            if (!request) {
                return null;
            }
            BrillienCommunication answer = slot.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return answerTo(communication, answer);
        } catch (StreamLineException e) {
            throw new BrillienException(e.getErrorCode(), e.getMessage(), e.getPayLoad());
        } catch (InterruptedException e) {
            throw new BrillienException(-32005, "Cannot get an answer from the server.", e);
        } finally {
            if (request) {
                pendingAnswers.remove(key);
            }
        }
    }
}
