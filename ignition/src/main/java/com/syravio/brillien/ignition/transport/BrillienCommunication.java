/*
 * Carries one request, answer or error between components as a JSON bean; every property getter is
 * left out of the JSON when null, and isErrorCommunication is never written. The no-argument
 * constructor sets a fresh id that doubles as the original id, the unset type, the default flow,
 * the request time and an empty ordered parameter map. A receiver reads its arguments with
 * acquireParameters, which matches names without regard to case and converts JSON-shaped values to
 * the declared types. It replies with prepareForResponse or prepareForError, which copy routing,
 * session and flow and swap sender with recipient and the two API versions. The sender converts
 * the result with an acquireResponse variant and pairs it with its request through isAnswerTo.
 */
package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.ignition.transport.xmpp.XmppCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.streamline.annotation.P;
import com.syravio.streamline.services.json.JsonServices;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.svenson.JSONParser;
import org.svenson.JSONProperty;
import org.svenson.matcher.PathMatcher;
import org.svenson.matcher.RegExPathMatcher;

/**
 * The communication every transport carries, a JSON bean. A new instance has a fresh id, which is
 * also its original id, message type -1 (unset) and flow "Unknown"; answers made by
 * prepareForResponse/prepareForError carry the request's original id, by which the sender pairs
 * them with its request.
 */
public class BrillienCommunication implements Communication, Serializable {

    private String id;
    private Integer messageType;
    private String sender;
    private String recipient;
    private String flowID;
    private Session session;
    private String apiKey;
    private String senderApiVersion;
    private String recipientApiVersion;
    private String subject;
    private String redirectEntityName;
    private String redirectMessage;
    private Long requestTime;
    private Long responseTime;
    private Map<String, Object> parameters;
    private Map<String, Object> extension;
    /**
     * The result of an answer, or the message text of an error.
     */
    private Object response;
    private Integer originalType;
    /**
     * Id of the request that a result or error replies to; on a fresh communication it equals id.
     */
    private String originalId;
    private Integer errorCode;
    private Object errorValue;

    public BrillienCommunication() {
        id = TransportStatics.newMessageId();
        originalId = id;
        messageType = TYPE_UNDEFINED;
        originalType = TYPE_UNDEFINED;
        flowID = DEFAULT_FLOW_ID;
        requestTime = System.currentTimeMillis();
        // -1 means no answer time yet; prepareAnswer copies requestTime and sets this to the
        // current time, so the difference gives the round trip.
        responseTime = -1L;
        parameters = new LinkedHashMap<>();
    }

    /**
     * A stand-alone error communication (type 6); the message travels in the response field.
     */
    public BrillienCommunication(int errorCode, String errorMessage, Object errorValue) {
        // Starts from a fresh communication, so the error has its own id, and its original id
        // points to nothing but itself.
        this();
        this.messageType = TYPE_ERROR;
        this.errorCode = errorCode;
        this.response = errorMessage;
        this.errorValue = errorValue;
    }

    /**
     * Reads an XMPP message body "RPC &lt;json&gt;"; null when the message carries none.
     */
    public static BrillienCommunication wrap(org.jivesoftware.smack.packet.Message message) throws BrillienException {
        return XmppCommunication.wrap(message);
    }

    @JSONProperty(ignoreIfNull = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getFlowID() {
        return flowID;
    }

    /**
     * Null and empty values both become "Unknown".
     */
    public void setFlowID(String flowID) {
        this.flowID = flowID != null && !flowID.equals("") ? flowID : DEFAULT_FLOW_ID;
    }

    @JSONProperty(ignoreIfNull = true)
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getSenderApiVersion() {
        return senderApiVersion;
    }

    public void setSenderApiVersion(String senderApiVersion) {
        this.senderApiVersion = senderApiVersion;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getRecipientApiVersion() {
        return recipientApiVersion;
    }

    public void setRecipientApiVersion(String recipientApiVersion) {
        this.recipientApiVersion = recipientApiVersion;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getRedirectEntityName() {
        return redirectEntityName;
    }

    public void setRedirectEntityName(String redirectEntityName) {
        this.redirectEntityName = redirectEntityName;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getRedirectMessage() {
        return redirectMessage;
    }

    public void setRedirectMessage(String redirectMessage) {
        this.redirectMessage = redirectMessage;
    }

    @JSONProperty(ignoreIfNull = true)
    public Long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(Long requestTime) {
        this.requestTime = requestTime;
    }

    @JSONProperty(ignoreIfNull = true)
    public Long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Long responseTime) {
        this.responseTime = responseTime;
    }

    @JSONProperty(ignoreIfNull = true)
    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    @JSONProperty(ignoreIfNull = true)
    public Map<String, Object> getExtension() {
        return extension;
    }

    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }

    @SuppressWarnings("unchecked")
    @JSONProperty(ignoreIfNull = true)
    public <T> T getResponse() {
        return (T) response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getOriginalType() {
        return originalType;
    }

    public void setOriginalType(Integer originalType) {
        this.originalType = originalType;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @JSONProperty(ignoreIfNull = true)
    public Object getErrorValue() {
        return errorValue;
    }

    public void setErrorValue(Object errorValue) {
        this.errorValue = errorValue;
    }

    @JSONProperty(ignore = true)
    public boolean isErrorCommunication() {
        // Null-safe, so a communication read from JSON without a type is simply not an error.
        return messageType != null && messageType == TYPE_ERROR;
    }

    /**
     * True for a result or error whose original id is the other communication's id.
     */
    public boolean isAnswerTo(Communication other) {
        // Pairing goes by originalId, not id, because every answer gets a fresh id of its own from
        // the constructor in prepareAnswer.
        return messageType != null && (messageType == TYPE_RESULT || messageType == TYPE_ERROR)
                && other != null && originalId != null && originalId.equals(other.getId());
    }

    public void addExtension(String key, Object value) {
        // The extension map is made on first use, so a communication without extensions writes no
        // extension property.
        if (extension == null) {
            extension = new LinkedHashMap<>();
        }
        extension.put(key, value);
    }

    public boolean hasExcension(String key) {
        return extension != null && extension.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtension(String key) {
        return extension == null ? null : (T) extension.get(key);
    }

    /**
     * The parameters named in types (matched ignoring case), each converted to its class.
     */
    public Map<String, Object> acquireParameters(Map<String, Class> types) throws BrillienException {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map.Entry<String, Class> e : types.entrySet()) {
            // Keys keep the caller's spelling while the lookup ignores case, so a parameter "Name"
            // fills key "name". An unknown name gives null, and no type hints apply here.
            res.put(e.getKey(), convert(parameter(e.getKey()), e.getValue(), null));
        }
        return res;
    }

    /**
     * The arguments for a call of m: each parameter's value is taken by its @P name (or its Java
     * name) and converted to the declared, generic-aware type; a missing one gives null. When no
     * parameter of m carries @P (processMessage, presenceLog), the values are given in order.
     */
    public Object[] acquireParameters(Method m) throws BrillienException {
        Class<?>[] types = m.getParameterTypes();
        // A method without parameters takes nothing, whatever the message carries.
        if (types.length == 0) {
            return new Object[0];
        }
        Annotation[][] annotations = m.getParameterAnnotations();
        String[] names = new String[types.length];
        boolean named = false;
        for (int i = 0; i < types.length; i++) {
            for (Annotation a : annotations[i]) {
                if (a instanceof P) {
                    names[i] = ((P) a).name();
                    named = true;
                }
            }
        }
        if (!named) {
            // This is positional mode: values are passed unconverted in map order, and their count
            // need not match the method's parameter count.
            return parameters == null ? new Object[0] : parameters.values().toArray();
        }
        Object[] args = new Object[types.length];
        Type[] genericTypes = m.getGenericParameterTypes();
        for (int i = 0; i < types.length; i++) {
            // Parameter.getName gives arg0, arg1 and so on unless the class was compiled with
            // parameter names.
            String name = names[i] != null ? names[i] : m.getParameters()[i].getName();
            // Hints are built fresh for each parameter from its generic type; for example,
            // List<Item> maps the path ^\[\]$ to Item.
            Map<PathMatcher, Class> hints = new LinkedHashMap<>();
            addTypeHints(genericTypes[i], "", hints);
            args[i] = convert(parameter(name), types[i], hints);
        }
        return args;
    }

    @SuppressWarnings("unchecked")
    public <T> T acquireResponse() throws BrillienException {
        return (T) response;
    }

    public <T> T acquireResponse(Class<T> responseClass) throws BrillienException {
        return convert(response, responseClass, null);
    }

    public <T> T acquireResponse(Class<T> responseClass, Map<String, Class> generics) throws BrillienException {
        return convert(response, responseClass, generics);
    }

    public <T> T acquireResponse(Map<String, Class> generics) throws BrillienException {
        return convert(response, null, generics);
    }

    public <T> T acquireResponse(Map<PathMatcher, Class> typeHints, Class<T> responseClass) throws BrillienException {
        return convert(response, responseClass, typeHints);
    }

    public <T> T acquireResponse(String key, Class entryClass) throws BrillienException {
        return convert(response, null, Map.of(key, entryClass));
    }

    public <T> T acquireResponse(Class<T> responseClass, String key, Class entryClass) throws BrillienException {
        return convert(response, responseClass, Map.of(key, entryClass));
    }

    /**
     * The result (type 5) of this request, addressed back to its sender (for a delegated request,
     * to the redirect entity).
     */
    public BrillienCommunication prepareForResponse(Object response) throws BrillienException {
        BrillienCommunication answer = prepareAnswer(TYPE_RESULT);
        answer.setResponse(response);
        return answer;
    }

    /**
     * The error (type 6) of this request, addressed back to its sender; the message travels in the
     * response field.
     */
    public BrillienCommunication prepareForError(int errorCode, String message, Object value) throws BrillienException {
        BrillienCommunication answer = prepareAnswer(TYPE_ERROR);
        answer.setErrorCode(errorCode);
        answer.setResponse(message);
        answer.setErrorValue(value);
        return answer;
    }

    /**
     * The request's recipient becomes the sender and the API versions swap, while originalId and
     * originalType point back at this request. The answer keeps the fresh id it got from the
     * constructor.
     */
    protected BrillienCommunication prepareAnswer(int type) {
        BrillienCommunication answer = new BrillienCommunication();
        answer.setMessageType(type);
        answer.setSender(recipient);
        // A delegated set with a redirect entity answers to that entity; any other type, or a null
        // redirect, goes back to the sender.
        answer.setRecipient(messageType != null && messageType == TYPE_DELEGATED_SET && redirectEntityName != null
                ? redirectEntityName : sender);
        answer.setSubject(subject);
        answer.setRedirectMessage(redirectMessage);
        // setFlowID turns a null or empty flow into the default, so an answer always names a flow.
        answer.setFlowID(flowID);
        answer.setSession(session);
        answer.setApiKey(apiKey);
        answer.setSenderApiVersion(recipientApiVersion);
        answer.setRecipientApiVersion(senderApiVersion);
        answer.setOriginalId(originalId);
        answer.setOriginalType(messageType);
        answer.setRequestTime(requestTime);
        answer.setResponseTime(System.currentTimeMillis());
        return answer;
    }

    /**
     * A linear scan with equalsIgnoreCase: if two keys differ only in case, the first in map order
     * wins.
     */
    protected Object parameter(String name) {
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return parameters.get(key);
                }
            }
        }
        return null;
    }

    /**
     * Type hints (svenson parse paths) for the element classes of a generic collection or map type.
     */
    protected static void addTypeHints(Type type, String path, Map<PathMatcher, Class> hints) {
        // Only generic types carry element classes, so a raw List or a plain class adds no hint.
        if (!(type instanceof ParameterizedType)) {
            return;
        }
        ParameterizedType pt = (ParameterizedType) type;
        Class<?> raw = (Class<?>) pt.getRawType();
        Type[] args = pt.getActualTypeArguments();
        // Collections add \[\] to the path, and maps add a dot and one key segment. For
        // Map<String, List<Item>> the Item hint lands at ^\.[^.\[\]]+\[\]$, through the recursion
        // below.
        String elementPath = Collection.class.isAssignableFrom(raw) ? path + "\\[\\]"
                : Map.class.isAssignableFrom(raw) ? path + "\\.[^.\\[\\]]+" : null;
        if (elementPath == null) {
            return;
        }
        // The last type argument is the element: E for a collection, V for a map.
        Type element = args[args.length - 1];
        Class<?> elementClass = element instanceof Class ? (Class<?>) element
                : element instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) element).getRawType() : null;
        // Interfaces and java.* classes get no hint; only concrete classes outside the JDK are
        // mapped.
        if (elementClass != null && !elementClass.isInterface() && !elementClass.getName().startsWith("java.")) {
            hints.put(new RegExPathMatcher("^" + elementPath + "$"), elementClass);
        }
        // Recurses into the element so nested generics add deeper paths; a plain Class element
        // stops at the first check.
        addTypeHints(element, elementPath, hints);
    }

    /**
     * Converts a value (as read from JSON: maps, lists, numbers, strings) to the given class,
     * through a JSON round trip with the type hints where needed.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T convert(Object value, Class<T> type, Map<?, Class> hints) throws BrillienException {
        boolean hinted = hints != null && !hints.isEmpty();
        // The fast path returns the value as is when it is null, or when there are no hints and
        // either no target type or a value already of the boxed type. For example, an Integer 5
        // for an int parameter passes straight through.
        if (value == null || (!hinted && (type == null || boxed(type).isInstance(value)))) {
            return (T) value;
        }
        try {
            Class<?> target = type == null ? null : boxed(type);
            if (target != null && !hinted) {
                // A JSON number may come as another Number class, such as a Long for an int
                // parameter. It is narrowed with the primitive conversions, so 300 to Byte gives
                // 44.
                if (value instanceof Number && Number.class.isAssignableFrom(target)) {
                    Number n = (Number) value;
                    if (target == Integer.class) return (T) Integer.valueOf(n.intValue());
                    if (target == Long.class) return (T) Long.valueOf(n.longValue());
                    if (target == Double.class) return (T) Double.valueOf(n.doubleValue());
                    if (target == Float.class) return (T) Float.valueOf(n.floatValue());
                    if (target == Short.class) return (T) Short.valueOf(n.shortValue());
                    if (target == Byte.class) return (T) Byte.valueOf(n.byteValue());
                }
                // Numbers and booleans become their text, so 7 becomes "7"; other values for a
                // String target go through the JSON round trip below.
                if (target == String.class && (value instanceof Number || value instanceof Boolean)) {
                    return (T) value.toString();
                }
                if (target.isEnum() && value instanceof String) {
                    // Enum.valueOf needs the exact constant name; any other text throws and
                    // becomes the -32602 error below.
                    return (T) Enum.valueOf((Class<Enum>) target, (String) value);
                }
                // Any other pair, such as a map read from JSON meant for a bean class, is written
                // back to JSON and parsed as the target class.
                return (T) JsonServices.parseJSON(JsonServices.toJSON(value), target);
            }
            // With hints, or with no target type, svenson's parser does the round trip so that
            // nested elements are built as the hinted classes.
            JSONParser parser = new JSONParser();
            for (Map.Entry<?, Class> e : hints.entrySet()) {
                if (e.getKey() instanceof PathMatcher) {
                    parser.addTypeHint((PathMatcher) e.getKey(), e.getValue());
                } else {
                    // Plain keys, from the acquireResponse variants that take a key or a generics
                    // map, are added as string path hints.
                    parser.addTypeHint(String.valueOf(e.getKey()), e.getValue());
                }
            }
            String json = JsonServices.toJSON(value);
            // Without a target class, the parser decides the top-level type from the JSON.
            return (T) (target == null ? parser.parse(json) : parser.parse(target, json));
        } catch (Exception e) {
            // Every conversion failure becomes a BrillienException carrying -32602, the JSON-RPC
            // code for invalid params.
            throw new BrillienException(-32602, "Cannot convert " + value + " to " + type, e);
        }
    }

    protected static Class<?> boxed(Class<?> type) {
        // Primitive classes map to their wrappers (int to Integer) and other classes stay as they
        // are, so isInstance also works for primitive targets.
        return MethodType.methodType(type).wrap().returnType();
    }

    @Override
    public String toString() {
        // Shows the routing, ids, parameters, response and error code; session, API key,
        // extension, timing and API version fields are not included.
        return "BrillienCommunication{" +
                "id='" + id + '\'' +
                ", messageType=" + messageType +
                ", sender='" + sender + '\'' +
                ", recipient='" + recipient + '\'' +
                ", subject='" + subject + '\'' +
                ", flowID='" + flowID + '\'' +
                ", originalId='" + originalId + '\'' +
                ", originalType=" + originalType +
                ", parameters=" + parameters +
                ", response=" + response +
                ", errorCode=" + errorCode +
                '}';
    }
}
