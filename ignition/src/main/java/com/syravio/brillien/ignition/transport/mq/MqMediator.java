package com.syravio.brillien.ignition.transport.mq;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The in-JVM mediator: communications go through {@link MqServices} to the mediator registered
 * under their recipient name. Each communication is sent as a JSON copy, so sender and receiver
 * share no objects.
 */
public class MqMediator extends BrillienMediator<MqCommunication> {

    protected String username;

    public MqMediator(String username, String password) {
        super();
        this.username = username;
    }

    @Override
    public void connect() throws BrillienException {
        MqServices.registerMediator(username, this);
    }

    @Override
    public void disconnect() throws BrillienException {
        MqServices.unregisterMediator(username);
    }

    @Override
    public void startListening() throws BrillienException {
        MqServices.registerMediator(username, this);
    }

    @Override
    public String mediatorEntity() {
        return username;
    }

    /**
     * Publishes the communication; for a request (type 1) waits up to timeoutMillis for its answer
     * and returns it, an error answer being thrown as BrillienException. Other types give null.
     */
    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, HashMap<String, Object> httpHeaders, BrillienCommunication communication) throws BrillienException {
        MqCommunication comm;
        try {
            comm = JsonServices.parseJSON(getMessageToSend(communication), MqCommunication.class);
        } catch (StreamLineException e) {
            throw new BrillienException(e);
        }
        if (communication.getMessageType() == null || communication.getMessageType() != Communication.TYPE_GET) {
            MqServices.publish(comm);
            return null;
        }
        String key = communication.getOriginalId();
        BlockingQueue<BrillienCommunication> slot = new ArrayBlockingQueue<>(1);
        pendingAnswers.put(key, slot);
        try {
            MqServices.publish(comm);
            BrillienCommunication answer = slot.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return answerTo(communication, answer);
        } catch (InterruptedException e) {
            throw new BrillienException(-32005, "Cannot get an answer from the server.", e);
        } finally {
            pendingAnswers.remove(key);
        }
    }

    /**
     * An answer to a waiting request completes it; anything else goes to the listeners and the
     * message processors.
     */
    @Override
    public void receiveCommunication(BrillienCommunication communication) throws BrillienException {
        if (completesRequest(communication)) {
            return;
        }
        if (communication instanceof MqCommunication) {
            for (CommunicationListener<MqCommunication> listener : getCommunicationListeners()) {
                try {
                    listener.received((MqCommunication) communication);
                } catch (BrillienException e) {
                    BrillienContext.exceptionLog(getClass().getName(), "receiveCommunication", e);
                }
            }
        }
        super.receiveCommunication(communication);
    }
}
