package com.syravio.brillien.kernel.axiom.transport;

import com.syravio.brillien.kernel.axiom.sso.Session;

import java.util.List;

/**
 * The inter entity message class contract
 */
public interface Message {
	/** Default flow ID */
	public String DEFAULT_FLOW_ID= "Unknown";

	/**
	 * Get the message ID
	 * @return the message ID
	 */
	public String getId();
	
	/**
	 * Set the message ID
	 * @param id the message ID
	 */
	public void setId(String id);
	
	/**
	 * Get the message thread ID
	 * @return the message thread ID
	 */
	public String getThreadId();
	
	/**
	 * Set the message thread ID
	 * @param id the message thread ID
	 */
	public void setThreadId(String id);
	
	/**
	 * Get the message type
	 * @return the message-type
	 */
	public int getMessageType();
	
	/**
	 * Set the message type
	 */
	public void setMessageType(int messageType);

	/**
	 * Get the sender
	 * @return the sender-id
	 */
	public String getSender();
	
	/**
	 * Set the sender-id
	 */
	public void setSender(String sender);
	
	/**
	 * Get the recipient-id
	 * @return the recipient-id
	 */
	public String getRecipient();
	
	/**
	 * Set the recipient
	 */
	public void setRecipient(String recipient);
	
	/**
	 * Get the Flow ID
	 * @return the flow-id
	 */
	public String getFlowID();
	
	/**
	 * Set the flow ID
	 * */
	public void setFlowID(String flowID);
	
	/**
	 * Gets the session attached to this message
	 * @return the MBF session attached
	 */
	public Session getSession();
	
	/**
	 * Sets the MBF session into the message
	 * @param session MBF Session
	 */
	public void setSession(Session session);
	
	/**
	 * Get the message subject (a short description)
	 * @return the description
	 */
	public String getSubject();
	
	/**
	 * Set the message subject 
	 */
	public void setSubject(String subject);
	
	/**
	 * Get the redirect entity name
	 * @return the redirect entity name
	 */
	public String getRedirectEntityName();
	
	/**
	 * Set the redirect entity name
	 */
	public void setRedirectEntityName(String entityName);
	
	/**
	 * Get the redirect message
	 * @return the redirect message
	 */
	public String getRedirectMessage();
	
	/**
	 * Set the redirect message
	 */
	public void setRedirectMessage(String redirectMessage);
	
	/**
	 * Get the timestamp of the client sending this request 
	 * @return time stamp in milliseconds or {@code null} if not-set
	 */
	public Long getRequestTime();
	
	/**
	 * Set the timestamp of the client sending this request 
	 * @param requestTime time stamp in milliseconds or {@code null}
	 */
	public void setRequestTime(Long requestTime);
	
	/**
	 * Get the timestamp of the server responding to this request 
	 * @return time stamp in milliseconds or {@code null} if not set
	 */
	public Long getResponseTime();
	
	/**
	 * Set the timestamp of the server responding to this request 
	 * @param responseTime time stamp in milliseconds or {@code null}
	 */
	public void setResponseTime(Long responseTime);
	
	/**
	 * Get the parameter strings 
	 * @return the parameter-string list
	 */
	public List<String> getParameters();
	
	/**
	 * Set the parameter strings
	 */
	public void setParameters(List<String> parameters);
	
	/**
	 * Return the response message string
	 * @return the response
	 */
	public String getResponse();
	
	/**
	 * Set the response message string
	 * */
	public void setResponse(String response);
	
	/**
	 * The purpose of this field is to cull out the type of this message in case it has been 
	 * switched to for immediate processing.
	 * @return the original message type before switching for immediate processing
	 */
	public int getOriginalType();
	
	/**
	 * Set the original message type before switching to immediate-processing
	 * @param originalType the original message type
	 */
	public void setOriginalType(int originalType);
}
