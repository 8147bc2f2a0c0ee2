/*
 * Declares a message passed between entities. It carries routing fields (sender, recipient,
 * subject, flow ID, API key and versions), a Session, request and response times, parameter and
 * extension maps, a response, and error fields. The int TYPE_ constants give the values for the
 * message type. Typed access to parameters and the response goes through the acquire methods,
 * which may throw BrillienException.
 */
package com.syravio.brillien.kernel.axiom.transport;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.sso.Session;

import java.util.Map;

public interface Communication {

    /**
     * The type codes run from -1 for TYPE_UNDEFINED up to 6 for TYPE_ERROR.
     */
    public static final int TYPE_UNDEFINED = -1;
    public static final int TYPE_UNKOWN = 0;
    public static final int TYPE_GET = 1;
    public static final int TYPE_AGET = 2;
    public static final int TYPE_SET = 3;
    public static final int TYPE_DELEGATED_SET = 4;
    public static final int TYPE_RESULT = 5;
    public static final int TYPE_ERROR = 6;

    public static final String DEFAULT_FLOW_ID = "Unknown";

    public String getId();
    public void setId(String id);

    /**
     * Returns a boxed Integer that can be null; comparing a null value with an int constant
     * through == unboxes it and throws NullPointerException.
     */
    public Integer getMessageType();
    public void setMessageType(Integer messageType);

    public String getSender();
    public void setSender(String sender);

    public String getRecipient();
    public void setRecipient(String recipient);

    public String getFlowID();
    public void setFlowID(String flowID);

    public Session getSession();
    public void setSession(Session session);

    public String getApiKey();
    public void setApiKey(String apiKey);

    public String getSenderApiVersion();
    public void setSenderApiVersion(String senderApiVersion);

    public String getRecipientApiVersion();
    public void setRecipientApiVersion(String recipientApiVersion);

    public String getSubject();
    public void setSubject(String subject);

    public String getRedirectEntityName();
    public void setRedirectEntityName(String entityName);

    public String getRedirectMessage();
    public void setRedirectMessage(String message);

    public Long getRequestTime();
    public void setRequestTime(Long requestTime);

    public Long getResponseTime();
    public void setResponseTime(Long responseTime);

    public Map<String, Object> getParameters();
    public void setParameters(Map<String, Object> parameters);

    public Map<String, Object> getExtension();
    public void setExtension(Map<String, Object> extension);

    public Map<String, Object> acquireParameters(Map<String, Class> types) throws BrillienException;

    /**
     * The caller picks T at the call site with no check in the signature. A response of another
     * type therefore shows up as a ClassCastException where the result is assigned.
     */
    public <T> T getResponse();
    public void setResponse(Object response);

    public <T> T acquireResponse(Class<T> responseClass) throws BrillienException;
    public <T> T acquireResponse(Class<T> responseClass, Map<String, Class> generics) throws BrillienException;
    public <T> T acquireResponse(Map<String, Class> generics) throws BrillienException;
    public <T> T acquireResponse(String key, Class entryClass) throws BrillienException;
    public <T> T acquireResponse(Class<T> responseClass, String key, Class entryClass) throws BrillienException;

    public Integer getOriginalType();
    public void setOriginalType(Integer type);

    public String getOriginalId();
    public void setOriginalId(String originalId);

    public Integer getErrorCode();
    public void setErrorCode(Integer errorCode);

    public Object getErrorValue();
    public void setErrorValue(Object errorValue);

    public boolean isErrorCommunication();
    public boolean isAnswerTo(Communication other);

    public void addExtension(String key, Object obj);
    public boolean hasExcension(String key);
    /**
     * As with getResponse, T is chosen by the caller without a check.
     */
    public <T> T getExtension(String key);
}
