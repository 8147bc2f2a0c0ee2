package com.syravio.brillien.ignition.transport;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.web.HttpServices;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * The Web implementation for communication transport handling.
 *
 */
public abstract class WebMediator extends BrillienMediator<BrillienCommunication> {

    protected String senderName;
    /**
     * The protocol (URI scheme) used for communication
     */
    protected String protocol;
    /**
     * The address where RPC server listens for communication
     */
    protected String address;
    /**
     * The port where RPC server listens for communication
     */
    protected int port;
    /**
     * The file / dispatcher path where communication will be sent
     */
    protected String dispatcherPath;
    /**
     * The URI builder which has a notion of all components necessary to handle URL.
     */
    protected URIBuilder builder;

    public WebMediator(String senderName, String protocol,String address, int port, String dispatcherPath){
        this.senderName = "Tester";
        this.protocol = "http";
        this.address = "127.0.0.1";
        this.port = 7777;
        this.dispatcherPath = "/";
        this.builder = new URIBuilder();

        // The arguments replace the preset values as given, null included.
        this.senderName = senderName;
        this.protocol = protocol;
        this.address = address;
        this.port = port;
        this.dispatcherPath = dispatcherPath;

        // The builder is filled from the fields once here. After that the setters below keep each
        // field and its builder part in step, so a field written directly leaves the builder
        // stale.
        this.builder.setHost(this.address);
        this.builder.setPort(this.port);
        this.builder.setPath(this.dispatcherPath);
        this.builder.setScheme(this.protocol);
    }

    // HTTP/1.1: by default the JDK client asks a plain http server to upgrade to HTTP/2, and Grizzly,
    // taking the POST for an upgrade, waits for its body until the connection closes.
    protected static HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * POSTs body as contentType to url with the given extra headers (may be null) and returns the reply.
     */
    protected HttpResponse<String> post(String url, String contentType, String body, long timeoutMillis, HashMap<String, Object> httpHeaders) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMillis(timeoutMillis))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (httpHeaders != null) {
            for (Map.Entry<String, Object> h : httpHeaders.entrySet()) {
                request.header(h.getKey(), String.valueOf(h.getValue()));
            }
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public String getSenderName() {
        return senderName;
    }

    /**
     * The builder does not hold this value; mediatorEntity reports it as the sender of new
     * communications.
     */
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
        this.builder.setScheme(this.protocol);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
        this.builder.setHost(this.address);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
        this.builder.setPort(this.port);
    }

    public String getDispatcherPath() {
        return dispatcherPath;
    }

    public void setDispatcherPath(String dispatcherPath) {
        this.dispatcherPath = dispatcherPath;
        this.builder.setPath(this.dispatcherPath);
    }

    /**
     * Starts ThreadServices, HttpServices
     *
     * @throws BrillienException when there's any initialization connection error
     */
    public void connect() throws BrillienException {
        // ThreadServices and HttpServices are reached through static calls, so connect and
        // disconnect on one mediator reach every other user of them in the process.
        ThreadServices.init();
        HttpServices.initWebClient();
    }

    /**
     * Stops HttpServices web client and ThreadServices.
     *
     * @throws BrillienException when there's any (dis)connection error
     */
    public void disconnect() throws BrillienException{
        // Shutdown runs in the reverse order of connect: the web client first, then the threads.
        HttpServices.shutdownWebClient();
        ThreadServices.stop();
    }

    /**
     * Does nothing, web mediators need no setup to listen for communication.
     *
     * @throws BrillienException when there's any connection error
     */
    public void startListening() throws BrillienException{
    }

    /**
     * The transport identifier, the sender name
     *
     * @return the entity identifier
     */
    @Override
    public String mediatorEntity(){
        // The base class overloads that take no sender name use this value as the sender of the
        // communications they prepare.
        return this.senderName;
    }

    @Override
    public String toString() {
        return "WebMediator{" +
                "senderName='" + senderName + '\'' +
                ", protocol='" + protocol + '\'' +
                ", address='" + address + '\'' +
                ", port=" + port +
                ", dispatcherPath='" + dispatcherPath + '\'' +
                '}';
    }
}
