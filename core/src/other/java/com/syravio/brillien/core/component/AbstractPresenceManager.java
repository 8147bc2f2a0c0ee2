/*
 * Hosts one kind of presence and hands out its instances. initPresenceManager reads the presence
 * class's annotations to choose how instances are kept: one shared resident, one consonant per
 * owning flow, or a fresh sparkle for each request, with the last two drawn from an object pool.
 * activatePresenceManager then connects a mediator whose PresenceMessageProcessor handles each
 * incoming message. It finds or creates the target instance through getInstance, passes the
 * message to it, and keeps request messages in CouchDB until an answer closes them.
 * retrieveReferences returns pooled instances and unregisters them, so init must precede
 * activation, and activation must precede passivation.
 */
package com.syravio.brillien.core.component;

import com.syravio.brillien.core.component.sso.SubjectPresence;
import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.CouchDBServices;
import com.syravio.brillien.core.management.FlowServices;
import com.syravio.brillien.core.management.component.PresenceServices;
import com.syravio.brillien.core.management.db.couchdbDocument.ThreadDocument;
import com.syravio.brillien.core.management.pool.PresenceObjectFactory;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.ignition.transport.TransportStatics;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.annotations.Inject;
import com.syravio.brillien.kernel.annotations.PresenceService;
import com.syravio.brillien.kernel.annotations.lifecycle.Consonant;
import com.syravio.brillien.kernel.annotations.lifecycle.Resident;
import com.syravio.brillien.kernel.annotations.lifecycle.Sparkle;
import com.syravio.brillien.kernel.axiom.atomic.Flow;
import com.syravio.brillien.kernel.axiom.atomic.Presence;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.brillien.kernel.axiom.atomic.Unit;
import com.syravio.brillien.kernel.axiom.component.StateDivision;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.kernel.axiom.transport.MessageProcessor;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.reflection.MethodSelector;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;

@PresenceService(logLevel = "FINE")
public class AbstractPresenceManager<P extends Presence> extends SuperUnit<P, Object> implements PresenceManager<P, BrillienCommunication> {

    /**
     * Set only by initPresenceManager; every instance this manager creates, injects or pools is of
     * this class.
     */
    protected Class<P> PresenceClass;
    /**
     * Holds the single resident instance, created lazily on the first request when managementType
     * is 0.
     */
    protected P resident;
    /**
     * Maps a flow ID to the one consonant instance serving that flow; retrieveReferences removes
     * entries.
     */
    protected ConcurrentHashMap<String, P> consonants;
    /**
     * Tracks every sparkle instance handed out so retrieveReferences can find it and return it to
     * the pool.
     */
    protected ConcurrentLinkedQueue<P> sparkles = new ConcurrentLinkedQueue<P>();
    /**
     * Takes the values 0 for resident, 1 for consonant and 2 for sparkle, and it picks the branch
     * in both getInstance variants.
     */
    protected int managementType;
    protected String flowIDPrefix;
    /**
     * When true, sparkle instances ignore the caller's flow and are always placed in the services
     * flow.
     */
    protected boolean dorky;
    protected int logType;
    protected Level logLevel;
    /**
     * A value of -1 turns expiry checks off in processCall; any other value is an age limit in
     * milliseconds.
     */
    protected long messageExpiration;
    protected ClassLoader classLoader;
    protected HashMap<String, String> parametersMap;
    protected HashMap<String, List> parameterListsMap;
    protected HashMap<String, HashMap> parameterMapsMap;
    protected long presenceTimeMeasure;
    protected boolean presencePeriodical;
    /**
     * Created only for consonant and sparkle management; a resident manager leaves it null and
     * never borrows from it.
     */
    protected ObjectPool pool;
    protected PoolableObjectFactory objectFactory;
    protected BrillienMediator mediator;

    /**
     * Inherited state is set here: timeMeasure -1 and the manager's own flow being the services
     * flow, so the manager itself lives in the services flow.
     */
    public AbstractPresenceManager() {
        consonants = new ConcurrentHashMap<String, P>();

        classLoader = getClassLoader();

        logLevel = BrillienContext.DEFAULT_LEVEL;
        timeMeasure = -1L;

        flow = BrillienServices.SERVICES_FLOW;
    }

    /**
     * Created by the mediator for each message. init must store the communication before run
     * processes it.
     */
    public class PresenceMessageProcessor implements MessageProcessor<BrillienCommunication> {

        private BrillienCommunication comm;

        @Override
        public void init(BrillienCommunication comm) {
            this.comm = comm;
        }

        /**
         * Routes an error to the instance of the message's flow; a null flow ID or the literal
         * "Unknown" falls back to the services flow.
         */
        private Object errorReceived(BrillienCommunication msg) throws BrillienException {
            Presence p = getInstance(msg.getFlowID() != null && !msg.getFlowID().equals("Unknown") ? msg.getFlowID()
                    : BrillienContext.SERVICES_FLOW_ID, null);

            return p.errorReceived(msg);
        }

        /**
         * Uses the same flow fallback as errorReceived. A non-null return value means the request
         * was answered at once.
         */
        private Object communicationReceived(BrillienCommunication msg) throws BrillienException {
            Presence p = getInstance(msg.getFlowID() != null && !msg.getFlowID().equals("Unknown") ? msg.getFlowID()
                    : BrillienContext.SERVICES_FLOW_ID, null);

            return p.communicationReceived(msg);
        }

        /**
         * Answers the original request that is stored under the message's thread ID. A null result
         * means no answer yet, so nothing is sent and the stored thread document stays.
         */
        private void closeOpenCommunication(BrillienCommunication msg, Object o) throws BrillienException {
            ThreadDocument td = null;
            log("Closing communication...");
            if (o != null) {
                try {
                    Presence p = getInstance(msg.getFlowID() != null && !msg.getFlowID().equals("Unknown") ? msg.getFlowID()
                            : BrillienContext.SERVICES_FLOW_ID, null);
                    // The stored document holds the original request, so the reply is built from
                    // that request rather than from the incoming result.
                    td = CouchDBServices.getThreadDocument(msg.getThreadId());
                    BrillienCommunication message = mediator.prepareNewCommunication();
                    message.processRepresentation(td.getMessage());

                    // A String result that starts with the error marker becomes an error whose
                    // text is the rest after the marker. For example, the marker followed by
                    // "timeout" sends the error "timeout".
                    if (o instanceof String && o.toString().startsWith(BrillienServices.ERROR_ANSWER)) {
                        log("Closing by error message.");
                        p.sendError(message, o.toString().substring(BrillienServices.ERROR_ANSWER.length()));
                    } else {
                        log("Closing by response message.");
                        // The null-answer sentinel becomes a real null in the response, so a
                        // presence can answer "nothing" without leaving the request open.
                        p.sendResponse(message, !BrillienServices.NULL_ANSWER.equals(o) ? o : null);
                    }
                } finally {
                    // Runs even when sending fails, so a closed or failed exchange never leaves
                    // its thread document behind.
                    if (td != null) {
                        CouchDBServices.removeThreadMessage(td);
                    }
                }
            }
        }

        /**
         * Errors for non-GET requests go back to the presence and may close the open request. GET
         * errors have no stored request to close: errors from senders starting with "logger@" are
         * only logged at FINER, and all others are logged as exceptions.
         */
        public void processError() throws BrillienException {

            log("Processing error message : " + comm.acquireResponse());
            if (comm.getOriginalType() != Communication.TYPE_GET) {
                Object o = errorReceived(comm);
                closeOpenCommunication(comm, o);
            } else if (comm.getSender().toLowerCase().startsWith("logger@")) {
                BrillienContext.systemLog(Level.FINER, "Postponed loging:", comm);
            } else {
                BrillienContext.exceptionLog(AbstractPresenceManager.class.getSimpleName(), "processError", new BrillienException((String) comm.acquireResponse()));
            }
        }

        /**
         * Drops stale messages first. Results are aged by response time and all other types by
         * request time. Example: an expiration of 5000, now 100000 and a request time of 94000
         * gives 94000 < 95000, so the message is expired and ignored.
         */
        public void processCall() throws BrillienException {
            //If message expirement time is set, check if message is expired
            if (messageExpiration != -1 && ((comm.getMessageType() == Communication.TYPE_RESULT
                    && comm.getResponseTime() < System.currentTimeMillis() - messageExpiration)
                    || (comm.getMessageType() != Communication.TYPE_RESULT
                    && comm.getRequestTime() < System.currentTimeMillis() - messageExpiration))) {
                log("Expired message", comm.toString());
                return;
            }

            if (comm.getMessageType() == Communication.TYPE_GET
                    || comm.getMessageType() == Communication.TYPE_AGET
                    || comm.getMessageType() == Communication.TYPE_DELEGATED_SET
                    || comm.getMessageType() == Communication.TYPE_SET) {

                // Processing new request
                log("Processing Get/AGet/DGet/Set message : " + comm.getSubject());

                // The request is stored before dispatch so that a later result on the same thread
                // can rebuild and answer it. It is deleted at once only when the presence answered
                // right away.
                ThreadDocument threadDoc = CouchDBServices.storeThreadDocument(comm.getMessage());
                if (communicationReceived(comm) != null) {
                    CouchDBServices.removeThreadMessage(threadDoc);
                }
            } else if (comm.getMessageType() == Communication.TYPE_RESULT) {

                log("Processing result-type message.");

                // Results of plain GET requests stay null, so closeOpenCommunication does nothing
                // for them. AGET and delegated SET results are passed to the presence, whose
                // return value may close the original request.
                Object o = null;
                if (comm.getOriginalType() == Communication.TYPE_GET) {
                } else if (comm.getOriginalType() == Communication.TYPE_AGET) {
                    o = communicationReceived(comm);
                } else if (comm.getOriginalType() == Communication.TYPE_DELEGATED_SET) {
                    o = communicationReceived(comm);
                }
                closeOpenCommunication(comm, o);

            }
        }

        
        @Override
        public void run() {
            // Messages without an ID get a fresh one so that log lines and sharing entries can
            // identify them.
            if (comm.getId() == null) {
                comm.setId(TransportStatics.newMessageId());
            }
            // Registers the communication as a sharing of this thread in the services flow for the
            // duration of processing. Because every Throwable is caught below, the matching
            // removeSharing is reached after processing.
            BrillienServices.SERVICES_FLOW.registerSharing(AbstractPresenceManager.this, Thread.currentThread(), comm);

            log("Message received. Id: " + comm.getId() + " Thread: " + comm.getThreadId() + " Sender: " + comm.getSender()
                    + " Recipient:" + comm.getRecipient() + " Subject:" + comm.getSubject());

            try {
                if (comm.getMessageType() == Communication.TYPE_ERROR) {
                    processError();
                } else {
                    processCall();
                }
            } catch (Throwable t) {
                exceptionLog(this.getClass().getName(), "run", t);
            }
            BrillienServices.SERVICES_FLOW.removeSharing(AbstractPresenceManager.this, Thread.currentThread());
        }
    }

    public void initPresenceManager(String presenceName, Class<P> PresenceClass) throws BrillienException {
        if (!PresenceClass.isAnnotationPresent(PresenceService.class)) {
            throw new BrillienException("PresenceService annotation must be present!");
        }
        this.PresenceClass = PresenceClass;
        // 0: resident, 1: consonant, 2: sparkle
        this.managementType = PresenceClass.isAnnotationPresent(Sparkle.class)
                ? 2
                : PresenceClass.isAnnotationPresent(Consonant.class)
                ? 1
                : PresenceClass.isAnnotationPresent(Resident.class)
                ? 0
                : 2;
        if (PresenceClass.isAnnotationPresent(Sparkle.class)) {
            dorky = PresenceClass.getAnnotation(Sparkle.class).dorky();
        }
        // Residents are created directly with newInstance, so only the other two types need a
        // factory and pool.
        if (managementType != 0) {
            objectFactory = new PresenceObjectFactory<P>(PresenceClass);
            pool = new StackObjectPool(objectFactory, BrillienContext.MAX_IDLE_PRESENCE_COUNT, BrillienContext.INITIAL_PRESENCE_COUNT);
        }
        // Only consonants use a prefix: it names the flow (by name or ID) that owns each consonant
        // instance. An empty prefix means the caller's own flow.
        this.flowIDPrefix = managementType == 1 ? PresenceClass.getAnnotation(Consonant.class).flowIDPrefix() : "";
        this.logType = 1;

        final PresenceService service = PresenceClass.getAnnotation(PresenceService.class);
        // An explicit name wins; otherwise the name comes from the presence services for annotated
        // classes. The name set here is also the mediator address used in activatePresenceManager.
        setName(presenceName == null
                ? (service == null ? PresenceClass.getSimpleName() : PresenceServices.getPresenceName(PresenceClass))
                : presenceName);
        setLogType(service == null ? 1 : service.logType());
        setLogLevel(service == null ? "FINE" : service.logLevel());
        setPresenceTimeMeasure(service == null ? -1L : service.timeMeasure());
        setPresencePeriodical(service == null ? false : service.periodical());
        setMessageExpiration(service.messageExpiration());

        try {

            // The state division is instantiated from the class name in the annotation. Any
            // failure to load or create that class is swallowed, and setStateDivision is then not
            // called.
            setStateDivision(service == null ? null : (StateDivision) Class.forName(service.stateDivision()).newInstance());
        } catch (Exception ex) {
        }

        // Methods are published only when the web server is on and the service is not marked
        // internal. Discovery errors are logged and do not stop initialization.
        if (BrillienContext.WEBSERVER_ON && !service.internal()) {
            try {
                final Class presenceClass = PresenceClass;
                //Collect public methods of this presence:
                List<Method> methods = ReflectionServices.getServiceMethods(PresenceClass,
                        new MethodSelector() {
                            @Override
                            public boolean isMethodConvenient(Method m) {
                                // Accepts nothing when the presence is itself a PresenceManager.
                                // Otherwise it keeps methods declared in SuperPresence subclasses
                                // outside the framework package, or in SubjectPresence subclasses,
                                // and excludes the framework base classes themselves.
                                return !PresenceManager.class.isAssignableFrom(presenceClass)
                                        && SuperPresence.class.isAssignableFrom(m.getDeclaringClass())
                                        && (!m.getDeclaringClass().getName().startsWith("com.syravio.brillien")
                                        || SubjectPresence.class.isAssignableFrom(m.getDeclaringClass()))
                                        && !m.getDeclaringClass().equals(SuperPresence.class)
                                        && !m.getDeclaringClass().equals(AbstractContext.class)
                                        && !m.getDeclaringClass().equals(SuperFlow.class)
                                        && !m.getDeclaringClass().equals(SuperUnit.class);
                            }
                        });
                //Pair these public methods with this presence's name:
                for (Method m : methods) {
                    log("Published message processor: " + m.getName() + " associated with: " + this.getName());
                    // Each published method name is registered with this manager's name as its
                    // publisher.
                    BrillienServices.addPublisher(this.getName(), m.getName());
                }
            } catch (Exception e) {
                log("Error while discovering service methods:" + e.getMessage());
            }
        }
    }

    /**
     * Needs the name from initPresenceManager, and it registers the inner processor class with
     * this manager as its enclosing instance so that each processor can reach getInstance and the
     * pool.
     */
    public void activatePresenceManager() throws BrillienException {
        mediator = BrillienContext.newMediator(getName(), getName());
        mediator.connect();
        mediator.addMessageProcessorType(PresenceMessageProcessor.class, this);
    }

    public long getPresenceTimeMeasure() {
        return presenceTimeMeasure;
    }

    public void setPresenceTimeMeasure(long presenceTimeMeasure) {
        this.presenceTimeMeasure = presenceTimeMeasure;
    }

    public boolean isPresencePeriodical() {
        return presencePeriodical;
    }

    public void setPresencePeriodical(boolean presencePeriodical) {
        this.presencePeriodical = presencePeriodical;
    }

    public long getMessageExpiration() {
        return messageExpiration;
    }

    public void setMessageExpiration(long messageExpiration) {
        this.messageExpiration = messageExpiration;
    }

    public BrillienMediator getMediator() {
        return mediator;
    }

    public String getFlowIDPrefix() {
        return flowIDPrefix;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * Resolves the level name through reflection on Level, for example "FINE". On failure the
     * error is logged and the previous level is kept.
     */
    public void setLogLevel(String logLevel) {
        try {

            this.logLevel = (Level) ReflectionServices.getFieldValue(Level.class, Level.class, logLevel);
        } catch (Exception e) {
            exceptionLog(AbstractPresenceManager.class.getSimpleName(), "setLogLevel", e);
        }
    }

    public int getManagementType() {
        return managementType;
    }

    public HashMap<String, String> getParameters() {
        return parametersMap;
    }

    public HashMap<String, List> getParameterLists() {
        return parameterListsMap;
    }

    public HashMap<String, HashMap> getParameterMaps() {
        return parameterMapsMap;
    }

    public void setParameters(HashMap<String, String> parametersMap) {
        this.parametersMap = parametersMap;
    }

    public void setParameterLists(HashMap<String, List> parameterListsMap) {
        this.parameterListsMap = parameterListsMap;
    }

    public void setParameterMaps(HashMap<String, HashMap> parameterMapsMap) {
        this.parameterMapsMap = parameterMapsMap;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Class<P> getPresenceClass() {
        return PresenceClass;
    }

    /**
     * Each key is treated as a field name. A direct field write is tried first, then a setter, and
     * only if both fail is the error logged. Keys that cannot be set do not stop the remaining
     * keys.
     */
    protected void addFieldValue(P s, HashMap h) {
        for (Object fieldName : h.keySet()) {
            try {
                ReflectionServices.setFieldValue(s.getClass(), s, fieldName.toString(), h.get(fieldName));
            } catch (Exception ex) {
                try {
                    ReflectionServices.setFieldValueThroughSetMethod(s.getClass(), s, fieldName.toString(), h.get(fieldName));
                } catch (Exception e) {
                    exceptionLog(AbstractPresenceManager.class.getSimpleName(), "addFieldValue", new BrillienException("Field " + fieldName + " is not public and has no set method"));
                }
            }
        }
    }

    public String getFullName() {
        return "Manager of " + name;
    }

    protected void performInjections(P s) {
        InnerList<Field> fields = new InnerList(ReflectionServices.getAnnotatedFields(Inject.class, PresenceClass),
                ReflectionServices.getAnnotatedDeclaredFields(Inject.class, PresenceClass));

        for (Field f : fields) {
            Inject inject = f.getAnnotation(Inject.class);
            String name = inject.sharedName();
            if (name == null || name.length() == 0) {
                name = f.getName();
            }
            Object sharing = getSharing(name);
            if (sharing == null && !inject.nullAllowed()) {
                exceptionLog(this.getClass().getName(), "performInjections", new BrillienException("No shared resource has been found by this name: " + name));
            }
            if (sharing != null) {
                try {
                    // A direct write is tried first, then a setter, mirroring addFieldValue.
                    ReflectionServices.setFieldValue(PresenceClass, s, f.getName(), sharing);
                } catch (Exception ex) {
                    try {
                        ReflectionServices.setFieldValueThroughSetMethod(PresenceClass, s, f.getName(), sharing);
                    } catch (Exception e) {
                        exceptionLog(this.getClass().getName(), "performInjections", new BrillienException("Shared value cannot be set for field (access limitations): " + f.getName()));
                    }
                }
            }
        }
    }

    /**
     * The order matters. Name, flow, manager and settings come first, then the parameter maps and
     * injections, and only then activateAll and plan, so the presence already has its values when
     * it activates. Without a name, it gets the manager name plus a fresh postfix.
     */
    protected void initializePresenceInstance(P s, Flow flow, String name) throws BrillienException {
        s.setName(name == null
                ? getName() + BrillienServices.newNamePostfix()
                : name);
        s.setFlow(flow);
        s.setPresenceManager(this);
        s.setStateDivision(getStateDivision());
        s.setAspirationTimeMeasure(getPresenceTimeMeasure());
        s.setAspirationPeriodical(isPresencePeriodical());
        // Lists and maps are applied after plain parameters, so a key that appears in more than
        // one map ends with the value from the later map.
        if (parametersMap != null) {
            addFieldValue(s, parametersMap);
        }
        if (parameterListsMap != null) {
            addFieldValue(s, parameterListsMap);
        }
        if (parameterMapsMap != null) {
            addFieldValue(s, parameterMapsMap);
        }

        try {
            performInjections(s);
        } catch (Exception ex) {
            exceptionLog(this.getClass().getName(), "initializePresenceInstance", new BrillienException("Internal error occurred performing injections", ex));
        }
        s.activateAll();
        s.plan();
    }

    public P getInstance(Presence caller) throws BrillienException {
        return getInstance(caller, null);
    }

    /**
     * The caller must exist and be either a Flow or a presence inside one, because consonant and
     * sparkle placement both start from that flow. Any failure is logged and rethrown as a
     * BrillienException.
     */
    public P getInstance(Presence caller, String name) throws BrillienException {
        P t = null;
        if (caller == null
                || (!(caller instanceof Flow) && caller.getFlow() == null)) {
            throw new BrillienException("Caller and Container flow existence is required!");
        }
        log("Request for get an instance of " + this.PresenceClass + " by caller::" + caller);

        try {
            switch (managementType) {
                case 1:
                    t = getConsonantInstance(caller, name);
                    break;
                case 0:
                    t = getResidentInstance(name);
                    break;
                case 2:
                    t = getSparkleInstance(caller, name);
                    break;
                default:
                    t = getResidentInstance(name);
                    break;
            }
        } catch (Exception ex) {
            exceptionLog("AbstractPresenceManager", "getInstance managementtype", ex);
            throw ex instanceof BrillienException ? (BrillienException) ex : new BrillienException(ex);
        }
        return t;
    }

    public P getInstance(String flowID) throws BrillienException {
        return getInstance(flowID, null);
    }

    /**
     * A null flow ID is accepted only for residents, since they always live in the services flow.
     */
    public P getInstance(String flowID, String name) throws BrillienException {
        P t = null;
        if (flowID == null
                && managementType != 0) {
            throw new BrillienException("Proper flow specification is required!");
        }
        log("Request for get an instance for::" + flowID + " of " + this.getName() + " " + flowIDPrefix);

        try {
            switch (managementType) {
                case 1:
                    t = getConsonantInstance(flowID, name);
                    break;
                case 0:
                    t = getResidentInstance(name);
                    break;
                case 2:
                    t = getSparkleInstance(flowID, name);
                    break;
                default:
                    t = getResidentInstance(name);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            exceptionLog("AbstractPresenceManager", "getInstance managementtype", ex);
            throw ex instanceof BrillienException ? (BrillienException) ex : new BrillienException(ex);
        }

        return t;
    }

    protected P getResidentInstance(String name) throws Exception {
        log("Creating resident instance: " + this.PresenceClass);
        if (resident == null) {
            final P t = PresenceClass.newInstance();
            initializePresenceInstance(t, BrillienServices.SERVICES_FLOW, name == null ? getName() : name);
            BrillienServices.SERVICES_FLOW.registerSharing(this, t.getName(), t);
            resident = t;
            addPresences(resident);
        } else {
            if (name != null && !resident.getName().equals(name)) {
                throw new BrillienException("Instance already created with different name!"
                        + resident.getName() + " " + name);
            }
        }
        return resident;
    }

    /**
     * Synchronized so that two callers in the same flow cannot both miss the map and create two
     * consonants. It walks up the flow chain from the caller's flow to the flow whose name or ID
     * equals the prefix, and the result is cached per flow ID.
     */
    protected synchronized P getConsonantInstance(Presence caller, String name) throws Exception {
        log("Getting consonant instance: " + this.PresenceClass + " by the request of " + caller + " in flow: "
                + caller.getFlow() + " ");

        Flow referenceFlow = caller instanceof Flow ? (Flow) caller : caller.getFlow();
        // The manager of the prefix flow tells where that flow belongs. If the walk reaches that
        // manager's own prefix flow first, the prefix flow is fetched and attached under it
        // instead of failing.
        PresenceManager pm = BrillienServices.liaison.getPresenceManagerOf(flowIDPrefix);
        if (flowIDPrefix != null && flowIDPrefix.length() > 0) {
            // Example: with the prefix "Order" and a caller in flow "Item" whose parent is
            // "Order", the loop stops at "Order" and the instance is keyed by that flow's ID. If
            // the chain holds "Session" and the Order manager's prefix is "Session", the Order
            // flow is fetched, parented to "Session" and used.
            for ( ; referenceFlow != null
                    && !referenceFlow.getName().equals(flowIDPrefix)
                    && !referenceFlow.getFlowID().equals(flowIDPrefix); referenceFlow = referenceFlow.getFlow()) {
                // If the flow required by the manager of the prefix flow is reached, create the prefix flow under it.
                if (pm != null
                        && (referenceFlow.getName().equals(pm.getFlowIDPrefix())
                        || referenceFlow.getFlowID().equals(pm.getFlowIDPrefix()))) {
                    Flow f = BrillienServices.getPresenceByName(caller, flowIDPrefix);

                    //If Flow of Presence and its parent flow have not been interconnected, do it now:
                    f.setFlow(referenceFlow);
                    referenceFlow = f;
                    break;
                }
            }
        }
        // Reaching the top of the chain without meeting the prefix leaves no owning flow.
        if (referenceFlow == null) {
            throw new BrillienException("Cannot determine parent flow. This Presence requires this Flow type: "
                    + flowIDPrefix);
        }

        if (consonants.containsKey(referenceFlow.getFlowID())) {
            if (name != null && !consonants.get(referenceFlow.getFlowID()).getName().equals(name)) {
                throw new BrillienException("Instance already created with different name!"
                        + consonants.get(referenceFlow.getFlowID()).getName() + " " + name);
            }
            log("Reusing consonant instance: " + this.PresenceClass + " by the request of "+ caller + " in flow: "
                    + caller.getFlow());
        } else {
            log("Creating consonant instance: " + this.PresenceClass + " by the request of " + caller + " in flow: "
                    + caller.getFlow());
            
            P s = (P) pool.borrowObject();
            initializePresenceInstance(s, referenceFlow, name);
            addPresences(s);

            // Units join the flow as sub-units and other presences as plain presences.
            if (s instanceof Unit) {
                referenceFlow.addSubUnits((Unit) s);
            } else {
                referenceFlow.addPresences(s);
            }

            consonants.put(referenceFlow.getFlowID(), s);
        }
        return consonants.get(referenceFlow.getFlowID());
    }

    /**
     * Each call borrows a new pooled instance; nothing is reused between callers. Pool errors,
     * including Errors, are rethrown as BrillienException.
     */
    protected P getSparkleInstance(Presence caller, String name) throws Exception {
        log("Creating sparkle instance: " + this.PresenceClass.getSimpleName() + " " + sparkles.size() + " worker(s) in the queue");
        Flow flow = dorky ? BrillienServices.SERVICES_FLOW : caller instanceof Flow ? (Flow) caller : caller.getFlow();
        P s = null;
        try {
            s = (P) pool.borrowObject();
        } catch (Throwable t) {
            throw new BrillienException(t.getMessage(), t);
        }
        initializePresenceInstance(s, flow, name);
        addPresences(s);

        sparkles.add(s);
        return s;
    }

    /**
     * Resolves the ID to a flow and passes that flow as the caller, so the Presence overload uses
     * it directly as the starting flow.
     */
    protected P getConsonantInstance(String flowID, String name) throws Exception {
        Flow flow = FlowServices.getFlow(flowID);
        if (flow == null) {
            throw new BrillienException("No flow has been found with the given ID:" + flowID);
        }
        return getConsonantInstance(flow, name);
    }

    protected P getSparkleInstance(String flowID, String name) throws Exception {
        // With dorky set the ID is not looked up at all, so even an unknown ID yields an instance
        // in the services flow.
        Flow flow = dorky ? BrillienServices.SERVICES_FLOW : FlowServices.getFlow(flowID);
        if (flow == null) {
            throw new BrillienException("No flow has been found with the given ID:" + flowID);
        }
        return getSparkleInstance(flow, name);
    }

    /**
     * Active instances are passivated before they go back to the pool. A failure to return the
     * instance is logged, not thrown.
     */
    protected void retrieveReference(P t) throws BrillienException {
        if (t.hasActivity()) {
            t.passivateCallable();
        }

        try {
            pool.returnObject(t);
        } catch (Exception ex) {
            exceptionLog("AbstractPresenceManager", "retrieveReference", ex);
        }
    }

    /**
     * Consonants are found through the flow map and sparkles through the queue, and each match is
     * passivated and returned to the pool. A resident matches neither and is not pooled, but all
     * given presences are removed from this unit at the end.
     */
    public void retrieveReferences(P... presences) throws BrillienException {
        log("Retrieve references ::" + StringServices.stringify(presences));
        for (P presence : presences) {
            if (consonants.containsValue(presence)) {
                for (final String f : consonants.keySet()) {
                    final P t = consonants.get(f);
                    if (t.equals(presence)) {
                        log("Retrieve consonants reference ::" + t.getName() + " in flow " + t.getFlowID());
                        consonants.remove(f);
                        retrieveReference(t);
                        break;
                    }
                }
            } else {
                for (P t : sparkles) {
                    if (t.equals(presence)) {
                        log("Retrieve sparkle reference ::" + t.getName() + " in flow " + t.getFlowID());
                        sparkles.remove(t);
                        retrieveReference(t);
                        break;
                    }
                }
            }
        }
        removePresences(presences);

    }

    @Override
    public void passivateCallable() throws BrillienException {
        super.passivateCallable();
        mediator.disconnect();
    }
}
