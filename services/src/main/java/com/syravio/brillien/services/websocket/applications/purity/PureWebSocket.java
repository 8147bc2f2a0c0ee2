package com.syravio.brillien.services.websocket.applications.purity;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DefaultWebSocket;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * Socket of one PureWebSocketApplication connection; PureWebSocketApplication.bindWebSocket may bind it to a communication.
 */
public class PureWebSocket extends DefaultWebSocket {

    public PureWebSocket(ProtocolHandler protocolHandler, HttpRequestPacket request, WebSocketListener... listeners) {
        super(protocolHandler, request, listeners);
    }
}
