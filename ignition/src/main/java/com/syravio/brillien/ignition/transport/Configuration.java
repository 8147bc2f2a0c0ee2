/*
 * Holds the settings for one transport mediator and builds any of six mediator kinds from them.
 * Each create method reads its own subset of the fields at call time and passes them as
 * constructor arguments, never the Configuration itself. So the setters must run before the
 * matching create method, and later setter calls do not reach mediators already built. The getters
 * carry JSONProperty markers so that unset fields are left out when the object is written as JSON.
 */
package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.ignition.transport.amqp.AmqpMediator;
import com.syravio.brillien.ignition.transport.jsonrpc.JsonRpcMediator;
import com.syravio.brillien.ignition.transport.pure.PureMediator;
import com.syravio.brillien.ignition.transport.rest.RestMediator;
import com.syravio.brillien.ignition.transport.websocket.WebsocketMediator;
import com.syravio.brillien.ignition.transport.xmpp.XmppMediator;
import com.syravio.streamline.services.error.StreamLineException;

import org.svenson.JSONProperty;

/**
 * Mediator configuration parameters.
 *
 */
public class Configuration {

    /**
     * The sender name goes to the pure, REST, JsonRPC and websocket mediators; the AMQP and XMPP
     * builders do not use it.
     */
    protected String senderName;
    /**
     * Protocol and host start as http and localhost, so the web style mediators get these values
     * unless the setters replace them.
     */
    protected String protocol = "http";
    protected String host = "localhost";
    /**
     * Port has no default and stays null until set. createAmqpMediator and createXmppMediator
     * unbox it with intValue, so either one throws a NullPointerException if the port was never
     * set.
     */
    protected Integer port;
    //http specific
    protected String dispatcherPath;
    //AMQP specific
    protected String username;
    protected String password;
    protected String queuename;
    /**
     * Durable starts as true. Setting it to null makes createAmqpMediator throw a
     * NullPointerException when it unboxes the value.
     */
    protected Boolean durable = true;
    //XMPP specific
    protected String domain;
    /**
     * The resource default of rpc is passed only to the XMPP mediator.
     */
    protected String resource = "rpc";
    //WSS specific
    protected String wsUrl;
    protected String keystoreFile;
    protected String keystorePassword;
    protected String keystoreType;
    protected String truststoreFile;
    protected String truststorePassword;
    protected String truststoreType;

    /**
     * ignoreIfNull drops the property from JSON output while its value is null, so a field without
     * a default, such as port, appears only after it is set.
     */
    @JSONProperty(ignoreIfNull = true)
    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @JSONProperty(ignoreIfNull = true)
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getDispatcherPath() {
        return dispatcherPath;
    }

    public void setDispatcherPath(String dispatcherPath) {
        this.dispatcherPath = dispatcherPath;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getQueuename() {
        return queuename;
    }

    public void setQueuename(String queuename) {
        this.queuename = queuename;
    }

    @JSONProperty(ignoreIfNull = true)
    public Boolean isDurable() {
        return durable;
    }

    public void setDurable(Boolean durable) {
        this.durable = durable;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getWsUrl() {
        return wsUrl;
    }

    public void setWsUrl(String wsUrl) {
        this.wsUrl = wsUrl;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String keystoreFile) {
        this.keystoreFile = keystoreFile;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String keystoreType) {
        this.keystoreType = keystoreType;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getTruststoreFile() {
        return truststoreFile;
    }

    public void setTruststoreFile(String truststoreFile) {
        this.truststoreFile = truststoreFile;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String truststorePassword) {
        this.truststorePassword = truststorePassword;
    }

    @JSONProperty(ignoreIfNull = true)
    public String getTruststoreType() {
        return truststoreType;
    }

    public void setTruststoreType(String truststoreType) {
        this.truststoreType = truststoreType;
    }

    /**
     * Constructs a pure mediator.
     *
     * @return the constructed mediator
     */
    public PureMediator createPureMediator(){
        // The pure, REST and JsonRPC builders all pass the same five values in the same order:
        // sender name, protocol, host, port and dispatcher path.
        return new PureMediator(this.senderName,this.protocol,this.host,this.port,this.dispatcherPath);
    }

    /**
     * Constructs a RESTful mediator.
     *
     * @return the constructed mediator
     */
    public RestMediator createRestMediator(){
        return new RestMediator(this.senderName,this.protocol,this.host,this.port,this.dispatcherPath);
    }

    /**
     * Constructs a JsonRPC mediator.
     *
     * @return the constructed mediator
     */
    public JsonRpcMediator createJsonRpcMediator(){
        return new JsonRpcMediator(this.senderName,this.protocol,this.host,this.port,this.dispatcherPath);
    }

    /**
     * Constructs a websocket mediator.
     *
     * @return the constructed mediator
     */
    public WebsocketMediator createWebsocketMediator() throws StreamLineException {
        // A StreamLineException raised while the websocket mediator is built passes straight out
        // to the caller.
        return new WebsocketMediator(this.senderName,this.wsUrl,this.keystoreFile,this.keystorePassword,this.keystoreType,this.truststoreFile,this.truststorePassword,this.truststoreType);
    }

    /**
     * Constructs an AMQP mediator.
     *
     * @return the constructed mediator
     */
    public AmqpMediator createAmqpMediator(){
        // Username, password and queue name are passed as they are, even when null; only port and
        // durable must be non-null here.
        return new AmqpMediator(this.host,this.port.intValue(),this.username,this.password,this.queuename,this.durable.booleanValue());
    }

    /**
     * Constructs an XMPP mediator.
     *
     * @return the constructed mediator
     */
    public XmppMediator createXmppMediator(){
        // Domain and resource are passed along with host, port and credentials. As with AMQP, the
        // port must be set before this is called.
        return new XmppMediator(this.host,this.port.intValue(),this.domain,this.username,this.password,this.resource);
    }
}
