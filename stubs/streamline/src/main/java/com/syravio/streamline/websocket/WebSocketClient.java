/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.websocket;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.concurrent.CompletionStage;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.syravio.streamline.services.error.StreamLineException;

/**
 * A websocket client (java.net.http): the constructor opens the connection, whole text and binary messages
 * arrive at onMessage, getSocket() sends.
 */
public abstract class WebSocketClient {

    /**
     * The open connection.
     */
    public static class Socket {

        private final WebSocket webSocket;

        Socket(WebSocket webSocket) {
            this.webSocket = webSocket;
        }

        public synchronized void sendTextMessage(String text) throws StreamLineException {
            try {
                webSocket.sendText(text, true).join();
            } catch (RuntimeException e) {
                throw new StreamLineException(e.getCause() != null ? e.getCause() : e);
            }
        }

        public void close() {
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null);
        }
    }

    private final Socket socket;

    public WebSocketClient(String wsUrl) throws StreamLineException {
        this(wsUrl, null, null, null, null, null, null);
    }

    public WebSocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType)
            throws StreamLineException {
        this(wsUrl, keystoreFile, keystorePassword, keystoreType, null, null, null);
    }

    /**
     * A key store gives the client certificate, a trust store the trusted server certificates; either may
     * be null (then the JVM's defaults hold).
     */
    public WebSocketClient(String wsUrl, String keystoreFile, String keystorePassword, String keystoreType,
            String truststoreFile, String truststorePassword, String truststoreType) throws StreamLineException {
        try {
            HttpClient.Builder builder = HttpClient.newBuilder();
            if (keystoreFile != null || truststoreFile != null) {
                KeyManagerFactory kmf = null;
                if (keystoreFile != null) {
                    kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmf.init(load(keystoreFile, keystorePassword, keystoreType), keystorePassword == null ? null : keystorePassword.toCharArray());
                }
                TrustManagerFactory tmf = null;
                if (truststoreFile != null) {
                    tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(load(truststoreFile, truststorePassword, truststoreType));
                }
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
                builder.sslContext(sslContext);
            }
            socket = new Socket(builder.build().newWebSocketBuilder().buildAsync(URI.create(wsUrl), new Receiver()).join());
        } catch (Exception e) {
            throw new StreamLineException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private static KeyStore load(String file, String password, String type) throws Exception {
        KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        return store;
    }

    public Socket getSocket() {
        return socket;
    }

    public void onMessage(String text) {
    }

    public void onMessage(byte[] data) {
    }

    /**
     * Joins the parts of a message and hands the whole message on.
     */
    private class Receiver implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String message = text.toString();
                text.setLength(0);
                onMessage(message);
            }
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            byte[] part = new byte[data.remaining()];
            data.get(part);
            binary.write(part, 0, part.length);
            if (last) {
                byte[] message = binary.toByteArray();
                binary.reset();
                onMessage(message);
            }
            webSocket.request(1);
            return null;
        }
    }
}
