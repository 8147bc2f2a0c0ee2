package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.CommunicationListener;
import com.syravio.brillien.kernel.axiom.transport.Mediator;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * Base implementation of a Mediator.
 * BrillienMediator keeps track of registered message processor types and communication listeners,
 * builds communications and sends get/set requests through the transport of extending implementations.
 *
 *
 * @param <T> the communication artifact processed by extending implementations
 */
public abstract class BrillienMediator<T> implements Mediator<BrillienCommunication,T>{
    /**
     * A reference of available MessageProcessors
     */
    protected BlockingQueue<ProcessorReference> messageProcessorTypes;
    /**
     * Observers, which listen to request handling.
     */
    protected BlockingQueue<CommunicationListener<T>> communicationListeners;

    protected LoaderComplyer loaderComplyer;
    /**
     * Requests waiting for their answer, by original id; each slot takes the one answer.
     */
    protected ConcurrentHashMap<String, BlockingQueue<BrillienCommunication>> pendingAnswers = new ConcurrentHashMap<>();

    /**
     * Constructor which initializes structures BrillienMediator depends on
     */
    public BrillienMediator(){
        // Unbounded queues: offer never rejects, and iteration is weakly consistent, so a
        // registration made while a communication is being dispatched may or may not take part in
        // it.
        this.messageProcessorTypes = new LinkedBlockingQueue<>();
        this.communicationListeners = new LinkedBlockingQueue<>();
        // The default ignores the resource name and returns the loader of this anonymous class,
        // which is the loader of BrillienMediator itself, not of a subclass.
        this.loaderComplyer = new LoaderComplyer() {
            @Override
            public ClassLoader getLoader(String resource) {
                return getClass().getClassLoader();
            }
        };
    }

    /**
     * Sets the entity used to obtain class loaders
     *
     * @param loaderComplyer entity that can be used to get hold of class loader for specified entity type
     */
    public void setLoaderComplyer(LoaderComplyer loaderComplyer){
        // There is no null check; after passing null, any later getLoader call through this field
        // throws NullPointerException.
        this.loaderComplyer = loaderComplyer;
    }

    /**
     * Creates and constructs the BrillienCommunication
     *
     * @return the newly created instance of BrillienCommunication
     * @throws BrillienException if any error occurs while constructing/casting BrillienCommunication instance
     */
    public BrillienCommunication newCommunication() throws BrillienException {
        // Every communication built by this class comes from here, so a subclass can override this
        // one method to change the concrete instance or its preset values.
        return new BrillienCommunication();
    }

    /**
     * Creates a BrillienCommunication reply object that represents an error.
     *
     * @param errorCode       the error code to be communicated
     * @param errorMessage    the error message to be communicated
     * @param errorValue      the error value, which can be any object
     * @return the newly created BrillienCommunication error response
     * @throws BrillienException if the error value cannot be serialized
     */
    public BrillienCommunication newErrorCommunication(int errorCode, String errorMessage, Object errorValue) throws BrillienException{
        BrillienCommunication err = this.newCommunication();
        // Error replies carry message type 6, and the error text travels in the response field.
        err.setMessageType(Communication.TYPE_ERROR);
        err.setErrorCode(errorCode);
        err.setResponse(errorMessage);
        // A null error value leaves the error value unset; any other value is stored as its JSON
        // text.
        if(errorValue != null){
            try{
                err.setErrorValue(JsonServices.toJSON(errorValue));
            }catch (StreamLineException e){
                // The StreamLine error code, message and payload are carried over unchanged into
                // the BrillienException.
                throw new BrillienException(e.getErrorCode(), e.getMessage(), e.getPayLoad());
            }
        }
        return err;
    }

    /**
     * Loads cached response for api calls without parameters
     *
     * @param recipientEntityName
     * @param recipientEntityFunction
     * @param parameters
     * @return cached response BrillienCommunication if found, null otherwise
     */
    protected BrillienCommunication getCachedResponse(String recipientEntityName,String recipientEntityFunction, Map<String,Object> parameters){
        // A cached reply is returned only when API_CACHING is on, the function is one of three
        // API-description functions and a processorServiceName parameter is present; in every
        // other case this returns null.
        if(BrillienContext.API_CACHING) {
            // recipientEntityFunction must be non-null here. This list must match the one in
            // cacheResponse, or entries get written that are never read, or looked up but never
            // stored.
            if (recipientEntityFunction.equals("hasMessageProcessorReturnValue")
                    || recipientEntityFunction.equals("getMessageProcessorParameterNames")
                    || recipientEntityFunction.equals("getMessageProcessorParameterTypes")) {
                String serviceName = null;
                // The key is matched case-sensitively, unlike the containsKey and get helpers
                // below, and its value becomes part of the cache key through toString.
                if (parameters != null && parameters.containsKey("processorServiceName")) {
                    serviceName = parameters.get("processorServiceName").toString();
                }
                if (serviceName != null) {
                    // The cache key is entity name, function and service name only. API version,
                    // session and other parameters are not part of it, so calls that differ only
                    // in those share one entry.
                    return BrillienCache.getCachedResponse(recipientEntityName, recipientEntityFunction, serviceName);
                }
            }
        }
        return null;
    }

    /**
     * Caches response if enabled
     *
     * @param recipientEntityName
     * @param recipientEntityFunction
     * @param parameters
     * @param response
     * @return the same response sent as parameter
     */
    protected BrillienCommunication cacheResponse(String recipientEntityName, String recipientEntityFunction, Map<String,Object> parameters, BrillienCommunication response){
        // Same gating as getCachedResponse; the two must change together.
        if(BrillienContext.API_CACHING){
            if (recipientEntityFunction.equals("hasMessageProcessorReturnValue") || recipientEntityFunction.equals("getMessageProcessorParameterNames") || recipientEntityFunction.equals("getMessageProcessorParameterTypes")) {
                String serviceName = null;
                if(parameters != null && parameters.containsKey("processorServiceName")){
                    serviceName = parameters.get("processorServiceName").toString();
                }
                // A null response is never cached, so the next identical call sends again.
                if(serviceName != null && response != null) {
                    BrillienCache.cacheResponse(recipientEntityName, recipientEntityFunction, serviceName, response);
                }
            }
        }
        // The argument is returned as is, cached or not, which lets sendGet wrap the send call
        // directly.
        return response;
    }

    /**
     * Hands an answer (RESULT or ERROR) to the request waiting for it; false when none waits.
     */
    protected boolean completesRequest(BrillienCommunication communication) {
        Integer type = communication.getMessageType();
        BlockingQueue<BrillienCommunication> slot = type != null && (type == Communication.TYPE_RESULT || type == Communication.TYPE_ERROR) && communication.getOriginalId() != null
                ? pendingAnswers.get(communication.getOriginalId()) : null;
        if (slot == null) {
            return false;
        }
        slot.offer(communication);
        return true;
    }

    /**
     * The answer to a request, or the error it carries thrown as a BrillienException; a null
     * answer (none came in time) is thrown too.
     */
    protected BrillienCommunication answerTo(BrillienCommunication request, BrillienCommunication answer) throws BrillienException {
        if (answer == null) {
            throw new BrillienException("No response from server for communication: " + request);
        }
        if (answer.isErrorCommunication()) {
            throw new BrillienException(answer.getErrorCode() == null ? -32603 : answer.getErrorCode(),
                    String.valueOf((Object) answer.getResponse()), answer.getErrorValue());
        }
        return answer;
    }

    /**
     * Creates a JSON formatted message string ready for transportation based on BrillienCommunication
     *
     * @param c the communication which needs to be transformed to JSON string
     * @return the JSON string that represents communication
     * @throws BrillienException if any error occurs while serializing the communication
     */
    protected String getMessageToSend(BrillienCommunication c) throws BrillienException {
        try{
            // Any exception from serialization, runtime ones included, is rethrown as a
            // BrillienException.
            return JsonServices.toJSON(c);
        }catch (Exception e){
            throw new BrillienException(e);
        }
    }

    /**
     * Adds execution implementations definitions to be inserted into execution queues
     *
     * @param messageProcessorType class that implements MessageProcessor interface
     */
    public <M extends MessageProcessor> void addMessageProcessorType(Class<M> messageProcessorType){
        // Duplicates are kept: registering the same type twice yields two processors for every
        // communication.
        this.messageProcessorTypes.offer(new ProcessorReference(messageProcessorType));
    }

    /**
     * Adds execution implementations definitions to be inserted into execution queues
     *
     * @param messageProcessorType
     * @param outerInstance
     */
    public <M extends MessageProcessor> void addMessageProcessorType(Class<M> messageProcessorType,Object outerInstance){
        this.messageProcessorTypes.offer(new ProcessorReference(messageProcessorType,outerInstance));
    }

    /**
     * Creates new MessageProcessor instances for the given BrillienCommunication based on the registered message processor types and initializes them with it
     *
     * @param communication the communication which refers to processor and needs it to be properly executed
     * @return the initialized message processors
     * @throws BrillienException if any error occurs while instantiating or initializing processors
     */
    @Override
    public <M extends MessageProcessor> Iterable<M> getNewMessageProcessorInstances(BrillienCommunication communication) throws BrillienException{
        try{
            // A fresh list and fresh instances on every call; processors are never shared between
            // communications.
            LinkedList<M> messageProcessorList = new LinkedList<>();
            // One instance per registered type, in registration order. The raw-typed reference is
            // cast to M unchecked, so a type mismatch only shows once the caller uses an element.
            for(ProcessorReference<M> ref : this.messageProcessorTypes) {
                M mp = ref.newInstance();
                // The first failure in newInstance or init discards every instance built so far,
                // and no list is returned.
                mp.init(communication);
                messageProcessorList.add(mp);
            }
            return messageProcessorList;
        }catch (Exception e){
            throw new BrillienException(e);
        }
    }

    /**
     * Adds observers, which will listen to request handling.
     *
     * @param listener an instance that implements CommunicationListener interface
     */
    public <M extends CommunicationListener<T>> void addCommunicationListener(M listener){
        // Duplicates are allowed; removeCommunicationListener removes one matching occurrence per
        // call, compared with equals.
        this.communicationListeners.offer(listener);
    }

    /**
     * Remove observers, which listen to request handling.
     *
     * @param listener an instance that implements CommunicationListener interface
     */
    public <M extends CommunicationListener<T>> void removeCommunicationListener(M listener){
        this.communicationListeners.remove(listener);
    }

    /**
     * Returns installed communication observers.
     *
     * @return Iterator that handles for registered communication listeners
     */
    public Iterable<CommunicationListener<T>> getCommunicationListeners(){
        // This is the live queue itself: later additions and removals show through it, and it can
        // be iterated while being changed.
        return this.communicationListeners;
    }

    /**
     * Creates and initializes the BrillienCommunication instance
     *
     * @return the Brillien Communication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication() throws BrillienException{
        return this.newCommunication();
    }

    /**
     * Creates and initializes the BrillienCommunication instance with only basic parameters.
     *
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        // The sender is this mediator's entity; sender API version and flow ID stay null.
        return this.prepareNewCommunication((Session)null, this.mediatorEntity(),null,null,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType, parameters);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with only basic parameters.
     *
     * @param session  the brillien session if message is part of authenticated/authorized interaction
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        return this.prepareNewCommunication(session,this.mediatorEntity(),null,null,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType, parameters);
    }

    /**
     * Creates and initializes the BrillienCommunication instance.
     *
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType) throws BrillienException{
        return this.prepareNewCommunication((Session)null,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType);
    }

    /**
     * Creates and initializes the BrillienCommunication instance.
     *
     * @param courier   a courier communication, not used when building the new instance
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(BrillienCommunication courier, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType) throws BrillienException{
        return this.prepareNewCommunication((Session)null, courier,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with ability to include session.
     *
     * @param session  the brillien session if message is part of authenticated/authorized interaction
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(Session session, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType) throws BrillienException{
        return this.prepareNewCommunication(session,(BrillienCommunication)null,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with ability to include session.
     *
     * @param session  the brillien session if message is part of authenticated/authorized interaction
     * @param courier   a courier communication, not used when building the new instance
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(Session session, BrillienCommunication courier, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType) throws BrillienException{
        // Every prepareNewCommunication overload ends in the ten-argument form below, so field
        // handling is changed there only.
        return this.prepareNewCommunication(session, courier,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType,null);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with parameters.
     *
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        return this.prepareNewCommunication((Session)null,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType, parameters);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with parameters.
     *
     * @param courier   a courier communication, not used when building the new instance
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(BrillienCommunication courier, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        return this.prepareNewCommunication((Session)null,courier,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType, parameters);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with session and parameters.
     *
     * @param session  the brillien session if message is part of authenticated/authorized interaction
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(Session session, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        return this.prepareNewCommunication(session,(BrillienCommunication)null,senderEntityName,senderApiVersion,flowID,recipientEntityName,recipientApiVersion,recipientEntityFunction, communicationType, parameters);
    }

    /**
     * Creates and initializes the BrillienCommunication instance with session and parameters.
     *
     * @param session  the brillien session if message is part of authenticated/authorized interaction
     * @param courier   a courier communication, not used when building the new instance
     * @param senderEntityName the logical name of sender device
     * @param senderApiVersion  the api version of sender entity
     * @param flowID    ID of interaction flow
     * @param recipientEntityName   the logical name of recipient entity
     * @param recipientEntityFunction   the function that communication should trigger
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the BrillienCommunication instance
     * @throws BrillienException when any exception occurs while creating communication instance
     */
    @Override
    public BrillienCommunication prepareNewCommunication(Session session, BrillienCommunication courier, String senderEntityName, String senderApiVersion, String flowID, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, int communicationType, Map<String,Object> parameters) throws BrillienException{
        // Each argument goes to its setter even when null; only parameters are skipped when null.
        BrillienCommunication com = this.newCommunication();
        com.setSession(session);
        com.setSender(senderEntityName);
        com.setSenderApiVersion(senderApiVersion);
        com.setFlowID(flowID);
        com.setRecipient(recipientEntityName);
        com.setRecipientApiVersion(recipientApiVersion);
        com.setSubject(recipientEntityFunction);
        com.setMessageType(communicationType);
        // With null parameters the new communication keeps whatever parameters newCommunication
        // gave it.
        if(parameters != null) {
            com.setParameters(parameters);
        }
        return com;
    }

    /**
     * Handles the request
     *
     * @param communication Brillien communication which needs to be processed and delivered to recipient
     * @throws BrillienException when there's any error executing/delivering communication
     */
    @Override
    public void receiveCommunication(BrillienCommunication communication) throws BrillienException {
        BrillienContext.basicLog(Level.FINE,this.mediatorEntity()+":: "+"internal communication received "+communication);
        // All processors are instantiated and initialized before the first is handed off, so a
        // failure in either step dispatches none of them.
        for(MessageProcessor mp : this.getNewMessageProcessorInstances(communication)){
            // Each processor is passed to execute on ThreadServices.getStpe(); this method gets no
            // result back from them.
            ThreadServices.getStpe().execute(mp);
        }
    }

    /**
     * Sends the communication using the default reply timeout.
     *
     *  @param communication the communication object
     *  @throws BrillienException when any error when executing communication
     */
    @Override
    public BrillienCommunication sendCommunication(BrillienCommunication communication) throws BrillienException{
        // Delegates with null headers and the default timeout from BrillienContext.
        return this.sendCommunication(BrillienContext.COMMUNICATION_REPLY_TIMEOUT, null, communication);
    }

    /**
     * Sends the communication using the default reply timeout.
     *
     *  @param communication the communication object
     *  @param httpHeaders the headers to be sent over for http based mediators
     *  @throws BrillienException when any error when executing communication
     */
    @Override
    public BrillienCommunication sendCommunication(HashMap<String, Object> httpHeaders , BrillienCommunication communication) throws BrillienException{
        return this.sendCommunication(BrillienContext.COMMUNICATION_REPLY_TIMEOUT, httpHeaders, communication);
    }

    /**
     * Sends the communication using the given reply timeout.
     *
     *  @param timeoutMillis the period to receive message from sent out communication
     *  @param communication the communication object
     *  @throws BrillienException when any error when executing communication
     */
    @Override
    public BrillienCommunication sendCommunication(long timeoutMillis, BrillienCommunication communication) throws BrillienException{
        return this.sendCommunication(timeoutMillis, null, communication);
    }

    /**
     * Returns true if specified parameters contains key, key being case-insensitive
     *
     * @param parameters
     * @param key
     * @return true if parameters contains key in case-insensitive manner, false otherwise
     */
    protected boolean containsKey(Map<String,Object> parameters, String key){
        // parameters must be non-null. This is a linear scan that ignores case, e.g. "ServiceName"
        // matches "servicename".
        for(String s : parameters.keySet()){
            if(s.equalsIgnoreCase(key)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value of parameter specified by key, key being case-insensitive.
     *
     * @param parameters
     * @param key
     * @return value described by key
     */
    protected Object get(Map<String,Object> parameters, String key){
        // When several keys are equal ignoring case, the first in the map's iteration order wins.
        // Null comes back both for a missing key and for a key mapped to null; containsKey tells
        // the two apart.
        for(String s : parameters.keySet()){
            if(s.equalsIgnoreCase(key)){
                return parameters.get(s);
            }
        }
        return null;
    }

    /**
     * Performs a "get" request to remote side. Responses of API description queries may be answered from cache.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction   the function which will be triggered
     * @return the reply for the Get operation
     * @throws BrillienException when there's an error while executing Get
     */
    @Override
    public BrillienCommunication sendGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction) throws BrillienException{
        return this.sendGet(session,recipientEntityName,recipientApiVersion,recipientEntityFunction,null);
    }

    /**
     * Performs a "get" request to remote side. Responses of API description queries may be answered from cache.
     *
     * @param timeoutMillis the period to receive message from sent out communication
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction   the function which will be triggered
     * @return the reply for the Get operation
     * @throws BrillienException when there's an error while executing Get
     */
    @Override
    public BrillienCommunication sendGet(Session session, long timeoutMillis, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction) throws BrillienException{
        return this.sendGet(session,timeoutMillis,recipientEntityName,recipientApiVersion,recipientEntityFunction,null);
    }

    /**
     * Performs a non blocking "get" request to remote side with a redirect function.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction the function which will be triggered
     * @param redirectFunction the function that is supposed to "catch" the response
     * @throws BrillienException when there's an error while executing Get
     */
    public void sendAGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, String redirectFunction) throws BrillienException{
        this.sendAGet(session,recipientEntityName,recipientApiVersion,recipientEntityFunction,redirectFunction,null);
    }

    /**
     * Performs a non blocking "get" request to remote side, delegating the response to a redirect entity.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction the function which will be triggered
     * @param redirectEntityName the name of the destination entity (device or application) that is supposed to "catch" the request
     * @param redirectFunction the function that is supposed to "catch" the request
     * @throws BrillienException when there's an error while executing Get
     */
    public void sendDelegatedGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, String redirectEntityName, String redirectFunction) throws BrillienException{
        this.sendDelegatedGet(session,recipientEntityName,recipientApiVersion,recipientEntityFunction,redirectEntityName,redirectFunction,null);
    }

    /**
     * Performs a non blocking "set" operation
     *
     * @param recipientEntityName   the name of the entity (device or application) that should process the "Set" operation
     * @param recipientEntityFunction the function which will be triggered
     * @throws BrillienException when there's an error while executing Set
     */
    public void sendSet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction) throws BrillienException{
        this.sendSet(session,recipientEntityName,recipientApiVersion,recipientEntityFunction,null);
    }

    /**
     * Performs a "get" request to remote side. Responses of API description queries may be answered from cache.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction   the function which will be triggered
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the reply for the Get operation
     * @throws BrillienException when there's an error while executing Get
     */
    @Override
    public BrillienCommunication sendGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, Map<String,Object> parameters) throws BrillienException{
        return this.sendGet(session,BrillienContext.COMMUNICATION_REPLY_TIMEOUT,recipientEntityName,recipientApiVersion,recipientEntityFunction,parameters);
    }

    /**
     * Performs a "get" request to remote side. Responses of API description queries may be answered from cache.
     *
     * @param timeoutMillis the period to receive message from sent out communication
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction   the function which will be triggered
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @return the reply for the Get operation
     * @throws BrillienException when there's an error while executing Get
     */
    @Override
    public BrillienCommunication sendGet(Session session, long timeoutMillis, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, Map<String,Object> parameters) throws BrillienException{
        // The cache is checked first. A hit returns without sending anything, so the session and
        // timeout of this call play no part.
        BrillienCommunication c = this.getCachedResponse(recipientEntityName,recipientEntityFunction,parameters);
        if(c != null){
            return c;
        }
        // Sent as message type 1 with this mediator as sender; of all the send methods, only this
        // path reads or fills the cache.
        BrillienCommunication rpc = this.prepareNewCommunication(session,this.mediatorEntity(),null,null,recipientEntityName, recipientApiVersion,recipientEntityFunction,Communication.TYPE_GET,parameters);
        // The reply is stored on the way out, but only for the API-description functions that
        // cacheResponse admits.
        return this.cacheResponse(recipientEntityName,recipientEntityFunction,parameters,this.sendCommunication(timeoutMillis,rpc));
    }

    /**
     * Performs a non blocking "get" request to remote side with a redirect function.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction the function which will be triggered
     * @param redirectFunction the function that is supposed to "catch" the response
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @throws BrillienException when there's an error while executing Get
     */
    public void sendAGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, String redirectFunction, Map<String,Object> parameters) throws BrillienException{
        // Message type 2 with a redirect message. The default timeout applies and any
        // communication returned by sendCommunication is discarded.
        BrillienCommunication rpc = this.prepareNewCommunication(session,this.mediatorEntity(),null,null,recipientEntityName,recipientApiVersion, recipientEntityFunction, Communication.TYPE_AGET,parameters);
        rpc.setRedirectMessage(redirectFunction);
        this.sendCommunication(rpc);
    }

    /**
     * Performs a non blocking "get" request to remote side, delegating the response to a redirect entity.
     *
     * @param recipientEntityName   the name of the entity (device or application) that will receive communication
     * @param recipientEntityFunction the function which will be triggered
     * @param redirectEntityName the name of the destination entity (device or application) that is supposed to "catch" the request
     * @param redirectFunction the function that is supposed to "catch" the request
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @throws BrillienException when there's an error while executing Get
     */
    public void sendDelegatedGet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, String redirectEntityName, String redirectFunction, Map<String,Object> parameters) throws BrillienException{
        // Message type 4, which sets both the redirect entity and the redirect function, where
        // sendAGet sets only the function.
        BrillienCommunication rpc = this.prepareNewCommunication(session,this.mediatorEntity(),null,null,recipientEntityName,recipientApiVersion, recipientEntityFunction, Communication.TYPE_DELEGATED_SET,parameters);
        rpc.setRedirectEntityName(redirectEntityName);
        rpc.setRedirectMessage(redirectFunction);
        this.sendCommunication(rpc);
    }

    /**
     * Performs a non blocking "set" operation
     *
     * @param recipientEntityName   the name of the entity (device or application) that should process the "Set" operation
     * @param recipientEntityFunction the function which will be triggered
     * @param parameters    the communication parameters, a name-value map or it can be null in some circumstances
     * @throws BrillienException when there's an error while executing Set
     */
    public void sendSet(Session session, String recipientEntityName, String recipientApiVersion, String recipientEntityFunction, Map<String,Object> parameters) throws BrillienException{
        // Message type 3; any returned communication is discarded, and set requests never touch
        // the cache.
        BrillienCommunication rpc = this.prepareNewCommunication(session,this.mediatorEntity(),null,null,recipientEntityName,recipientApiVersion, recipientEntityFunction, Communication.TYPE_SET,parameters);
        this.sendCommunication(rpc);
    }
}
