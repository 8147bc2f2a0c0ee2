/*
 * A mutable message bean for the transport layer. The no-argument constructor gives each message a
 * fresh id and sets its thread id to that same id. It marks the type and response time as -1,
 * stamps the request time at creation and defaults the flow id, and setters then replace any field
 * freely. Getters marked with JSONProperty(ignoreIfNull = true) are left out of svenson's JSON
 * output when they return null. toString joins the parameters with spaces so the whole message can
 * be logged on one line.
 */
package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.kernel.axiom.sso.Session;
import com.syravio.brillien.kernel.axiom.transport.Message;

import java.util.LinkedList;
import java.util.List;

import org.svenson.JSONProperty;

public class BrillienMessage implements Message {

    private String id;
    private String threadId;
    private String sender;
    private String recipient;
    private int messageType;
    private String flowID;
    private Session session;
    private String subject;

    private String redirectEntityName;
    private String redirectMessage;

    private Long requestTime;
    private Long responseTime;
    private List<String> parameters;
    private String response;

    /**
     * Stays -1 until setOriginalType is called, since the constructor does not assign it.
     */
    private int originalType = -1;

    public BrillienMessage() {
        id = TransportStatics.newMessageId();
        // A new message starts its own thread: threadId equals id until setThreadId ties it to
        // another conversation.
        threadId = id;
        messageType = -1;
        parameters = new LinkedList<String>();
        // The request time is the creation instant in epoch milliseconds, while the response time
        // holds -1 until setResponseTime replaces it.
        setRequestTime(System.currentTimeMillis());
        setResponseTime(new Long(-1));
        // This is the same default that setFlowID applies to null or empty input.
        flowID = "Unknown";
    }

    @JSONProperty(ignoreIfNull = true)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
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

    public void setFlowID(String flowID) {
        // Null and the empty string both map to "Unknown". For example, setFlowID("") followed by
        // getFlowID() returns "Unknown", so the flow id, set only here and in the constructor, is
        // never null or empty.
        this.flowID = flowID != null && !flowID.equals("") ? flowID : "Unknown";
    }

    @JSONProperty(ignoreIfNull = true)
    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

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
    public List<String> getParameters() {
        // Returns the stored list itself, so a caller that adds to it changes this message's
        // parameters.
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        // The reference is stored as given, and toString iterates it, so it must not be null when
        // toString is called.
        this.parameters = parameters;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @JSONProperty(ignoreIfNull = true)
    public int getOriginalType() {
        return originalType;
    }

    public void setOriginalType(int originalType) {
        this.originalType = originalType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each parameter is followed by a space, so the list ["a", "b"] prints as "a b " with a
        // trailing space.
        for (String parameter : parameters) {
            sb.append(parameter + " ");
        }
        // Null fields print as the word null, and quoted ones appear as, for example,
        // sender='null'.
        return "BrillienMessage{" +
                "id='" + id + '\'' +
                ", sender='" + sender + '\'' +
                ", subject='" + subject + '\'' +
                ", recipient='" + recipient + '\'' +
                ", threadId='" + threadId + '\'' +
                ", messageType=" + messageType +
                ", flowID='" + flowID + '\'' +
                ", session=" + session +
                ", redirectEntityName='" + redirectEntityName + '\'' +
                ", redirectMessage='" + redirectMessage + '\'' +
                ", requestTime=" + requestTime +
                ", responseTime=" + responseTime +
                ", parameters=" + sb +
                ", response='" + response + '\'' +
                ", originalType=" + originalType +
                '}';
    }
}
