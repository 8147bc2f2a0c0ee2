/*
 * Declares a transport endpoint for Communication messages of type C. It connects, disconnects and
 * starts listening, builds new communications, sends them, and takes incoming ones through
 * receiveCommunication. Incoming handling has two hooks: registered MessageProcessor classes, from
 * which getNewMessageProcessorInstances yields fresh instances for a message, and
 * CommunicationListener objects typed on T. The prepareNewCommunication overloads differ only in
 * which of session, an earlier communication, mediator name, API key, API version and parameters
 * they take.
 */
package com.syravio.brillien.kernel.axiom.transport;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * The annotation covers the whole interface, including the raw MessageProcessor bound used in the
 * processor methods.
 */
@SuppressWarnings("unchecked")
public interface Mediator <C extends Communication, T> {
    // Connection
    public void connect() throws BrillienException;
    public void disconnect() throws BrillienException;

    public void startListening() throws BrillienException;

    // Message Processor Instantiator
    public <M extends MessageProcessor> void addMessageProcessorType(Class<M> clz);
    /**
     * extraInfo is a plain Object, so what it holds and how it is used is left to the
     * implementation.
     */
    public <M extends MessageProcessor> void addMessageProcessorType(Class<M> clz, Object extraInfo);
    /**
     * Returns an Iterable rather than one processor, so a single message can yield several
     * processors or none.
     */
    public <M extends MessageProcessor> Iterable<M> getNewMessageProcessorInstances(C message) throws BrillienException;

    // Communication Listener
    public <M extends CommunicationListener<T>> void addCommunicationListener(M listener);
    public <M extends CommunicationListener<T>> void removeCommunicationListener(M listener);
    public Iterable<CommunicationListener<T>> getCommunicationListeners();

    public C prepareNewCommunication() throws BrillienException;
    /**
     * type is a plain int, so any Communication TYPE_ constant, or any other int, can be passed.
     */
    public C prepareNewCommunication(String sender, String recipient, String subject, int type, Map<String, Object> parameters) throws BrillienException;
    public C prepareNewCommunication(Session session, String sender, String recipient, String subject, int type, Map<String, Object> parameters) throws BrillienException;
    public C prepareNewCommunication(String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type) throws BrillienException;
    /**
     * The overloads taking C other build a new communication with an earlier one as input; which
     * fields of other carry over is not set by this interface.
     */
    public C prepareNewCommunication(C other, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type) throws BrillienException;
    public C prepareNewCommunication(Session session, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type) throws BrillienException;
    public C prepareNewCommunication(Session session, C other, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type) throws BrillienException;
    public C prepareNewCommunication(String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type, Map<String, Object> parameters) throws BrillienException;
    public C prepareNewCommunication(C other, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type, Map<String, Object> parameters) throws BrillienException;
    public C prepareNewCommunication(Session session, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type, Map<String, Object> parameters) throws BrillienException;
    public C prepareNewCommunication(Session session, C other, String sender, String recipient, String subject, String mediatorName, String apiKey, String apiVersion, int type, Map<String, Object> parameters) throws BrillienException;

    public String mediatorEntity();

    /**
     * Every sendCommunication overload returns a C. The only extra inputs are a long timeout and
     * parameters, which must be a HashMap rather than any Map.
     */
    public C sendCommunication(C message) throws BrillienException;
    public C sendCommunication(HashMap<String, Object> parameters, C message) throws BrillienException;
    public C sendCommunication(long timeout, C message) throws BrillienException;
    public C sendCommunication(long timeout, HashMap<String, Object> parameters, C message) throws BrillienException;

    public void receiveCommunication(C message) throws BrillienException;

    /**
     * sendGet returns a C, while sendAGet, sendDelegatedGet and sendSet return void, so callers of
     * those get nothing back from the call itself.
     */
    public C sendGet(Session session, String subject, String sender, String recipient) throws BrillienException;
    public C sendGet(Session session, long timeout, String subject, String sender, String recipient) throws BrillienException;
    public void sendAGet(Session session, String subject, String sender, String recipient, String apiKey) throws BrillienException;
    /**
     * The delegate String is the only input that sets sendDelegatedGet apart from sendAGet.
     */
    public void sendDelegatedGet(Session session, String subject, String sender, String recipient, String apiKey, String delegate) throws BrillienException;
    public void sendSet(Session session, String subject, String sender, String recipient) throws BrillienException;


    /**
     * These overloads repeat the ones above with a Map of parameters added last.
     */
    public C sendGet(Session session, String subject, String sender, String recipient, Map<String, Object> parameters) throws BrillienException;
    public C sendGet(Session session, long timeout, String subject, String sender, String recipient, Map<String, Object> parameters) throws BrillienException;
    public void sendAGet(Session session, String subject, String sender, String recipient, String apiKey, Map<String, Object> parameters) throws BrillienException;
    public void sendDelegatedGet(Session session, String subject, String sender, String recipient, String apiKey, String delegate, Map<String, Object> parameters) throws BrillienException;
    public void sendSet(Session session, String subject, String sender, String recipient, Map<String, Object> parameters) throws BrillienException;
}
