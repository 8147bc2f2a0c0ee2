/*
 * Gateway that accepts BrillienCommunication envelopes from WebSocket clients, validates them and
 * forwards them through the mediator, writing any reply back to the same socket. Each socket
 * created here is a PureWebSocket with an entry in clientData holding its remote address, host and
 * port; that entry is attached to every message from the socket and dropped on close. Text frames
 * are handled uncompressed, while binary frames are gunzipped first and their replies and errors
 * gzipped in turn. Failures after parsing become error envelopes built from the incoming message
 * where possible.
 */
package com.syravio.brillien.services.websocket.applications.purity;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.transport.Communication;
import com.syravio.brillien.services.websocket.BrillienMediatorWebSocketApplication;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketListener;

public class PureWebSocketApplication extends BrillienMediatorWebSocketApplication {
	protected static PureWebSocketApplication webSocketApplicationInstance;
	static {
		init();
	}

	private static void init() {
		if (webSocketApplicationInstance == null) {
			webSocketApplicationInstance = new PureWebSocketApplication();
		}
	}

	public static PureWebSocketApplication getWebSocketApplicationInstance() {
		init();
		return webSocketApplicationInstance;
	}
	
	/**
	 * Keyed by socket; an entry lives from createSocket until onClose.
	 */
	protected ConcurrentMap<WebSocket,Map<String, String>> clientData = new ConcurrentHashMap<WebSocket,Map<String, String>>();
	
	/**
	 * Factory hook for subclasses; onMessage casts every socket to PureWebSocket, so whatever this
	 * returns must be one.
	 */
	public PureWebSocket newBrillienMessageWebSocket(
            final ProtocolHandler protocolHandler,
            final HttpRequestPacket request,
            final WebSocketListener... listeners) {
        return new PureWebSocket(protocolHandler, request, listeners);
    }
	
	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
		WebSocket socket = newBrillienMessageWebSocket(handler, request, listeners);
        // putIfAbsent keeps an existing entry if the same socket is registered again.
        clientData.putIfAbsent(socket, new InnerMap("user_address",request.getRemoteAddress(),"user_host",request.getRemoteHost(),"user_port",request.getRemotePort()));
        return socket;
	}

    @Override
    public void onClose(WebSocket socket, DataFrame frame) {
        // Removing the entry keeps the map from holding closed sockets.
        clientData.remove(socket);
    }
    
    /**
     * The flag picks a gzip binary frame or a text frame, matching how the request arrived.
     */
    protected void sendResponseMessage(WebSocket socket, BrillienCommunication comm, boolean needtoCompress) throws StreamLineException, BrillienException{
    	if(needtoCompress){
			send(socket, IOServices.gzipCompress(JsonServices.toJSON(comm)));
		}else{
			send(socket, JsonServices.toJSON(comm));
		}
    }

    protected void sendErrorMessage(WebSocket socket, JsonRpcError error, boolean needtoCompress) throws StreamLineException {
    	sendErrorMessage(socket, error.getCode(), error.getMessage(), error.getData(),needtoCompress);
	}
	
    protected void sendErrorMessage(WebSocket socket, int errorCode, String errorMessage, Object payload, boolean needtoCompress) throws StreamLineException {
    	sendErrorMessage(null, socket, errorCode, errorMessage, payload, needtoCompress);
    }
	
    /**
     * comm is null when there is no parsed request; otherwise prepareForError keeps the request's
     * context, and if that throws a fresh envelope with only the error fields is used.
     */
    protected void sendErrorMessage(BrillienCommunication comm, WebSocket socket, int errorCode, String errorMessage, Object payload, boolean needtoCompress) throws StreamLineException {
		BrillienCommunication msg = null;
		try{
			msg = comm!=null?comm.prepareForError(errorCode, errorMessage, payload):new BrillienCommunication(errorCode, errorMessage, payload);
		}catch (BrillienException e) {
			msg = new BrillienCommunication(errorCode, errorMessage, payload);
		}
		// A non-null payload is also stored as its JSON string in the error value.
		if(payload!=null)msg.setErrorValue(JsonServices.toJSON(payload));
		if(needtoCompress){
			send(socket, IOServices.gzipCompress(JsonServices.toJSON(msg)));
		}else{
			send(socket, JsonServices.toJSON(msg));
		}
	}
    
    /**
     * You could overwrite this to establish a binding relation between the websocket and the BrillienCommunication
     * @param webSocket
     * @param comm
     * @throws BrillienException
     */
    protected void bindWebSocket(PureWebSocket webSocket, BrillienCommunication comm) throws BrillienException {
	}
	
	/**
	 * Uses -32600, the JSON-RPC invalid request code; a message needs an id, sender, recipient,
	 * subject and a defined, known type.
	 */
	protected void checkMessage(BrillienCommunication msg) throws BrillienException{
		// we need to check whether the message meet the criteria
		if(msg==null){
			throw new BrillienException(-32600, "No message content has been found!");
		}
		if(msg.getId()==null||msg.getSender()==null||msg.getRecipient()==null||msg.getMessageType().intValue()==Communication.TYPE_UNDEFINED||msg.getMessageType().intValue()==Communication.TYPE_UNKOWN||msg.getSubject()==null){
			throw new BrillienException(-32600, "Message content is invalid!");
		}
	}
	
	public void onMessage(WebSocket socket, String text, boolean needCompress) {
		BrillienCommunication msg = null;
		try {
			// An unparseable envelope closes the socket with PROTOCOL_ERROR and no reply, since
			// there is nothing to answer.
			msg = JsonServices.parseJSON(text, BrillienCommunication.class);
			// The client's address data is attached before any validation.
			msg.addExtension("user_data", clientData.get(socket));
		} catch (Exception e) {
			socket.close(WebSocket.PROTOCOL_ERROR, "Invalid envelop format.");
			logger.warn("Invalid envelop format", text);
			return;
		}
		try {
			checkMessage(msg);
			// Besides the checks above, TYPE_AGET messages are refused.
			if (msg.getMessageType().intValue() == Communication.TYPE_AGET || msg.getMessageType().intValue() == Communication.TYPE_UNDEFINED){
				throw new BrillienException(-32600, "Server is not accepting such message type:",msg.getMessageType());
			}
			// Permission and precondition checks run in this order; an exception from either lands
			// in the catch blocks below and nothing is forwarded.
			checkCallPermissions(msg);
			checkCallPreconditions(msg);
			PureWebSocket webSocket = (PureWebSocket) socket;
			bindWebSocket(webSocket, msg);
			// The sender is replaced only after all checks, so the checks see the value the client
			// sent.
			msg.setSender(mediator.mediatorEntity());
			// The compression flag travels with the message under the extension key exactly as
			// written here.
			msg.addExtension("needCompresss",needCompress);
			// A null response means no reply is written to the client.
			BrillienCommunication response = mediator.sendCommunication(msg);
			if (response != null) {
				sendResponseMessage(socket, response, needCompress);
			}
		} catch (StreamLineException e) {
			e.printStackTrace();
			// Errors are reported only while the socket is open, and msg is passed so the error
			// keeps the request's context.
			if(socket.isConnected()){
				try {
					sendErrorMessage(msg, socket, e.getErrorCode(), e.getMessage(), e.getPayLoad(),needCompress);
				} catch (StreamLineException e1) {
					// hope this won't happen
					e.printStackTrace();
				}
			}
		} catch (BrillienException e) {
			e.printStackTrace();
			if(socket.isConnected()){
				try {
					sendErrorMessage(msg, socket, e.getErrorCode(), e.getMessage(), e.getValue(),needCompress);
				} catch (StreamLineException e1) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(socket.isConnected()){
				try {
					// Unexpected exceptions get code -32099 with fixed text and the exception
					// message as payload.
					sendErrorMessage(msg, socket, -32099,"Some error occurred.", e.getMessage(),needCompress);
				} catch (StreamLineException e1) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	public void onMessage(WebSocket socket, String request) {
		// Text frames always get uncompressed replies.
		onMessage(socket, request, false);
	}

	public void onMessage(WebSocket socket, byte[] data) {
		String request = null;
		try {
			request = IOServices.gzipDecompress(data);
		} catch (StreamLineException e) {
			e.printStackTrace();
			if (socket.isConnected()) {
				try {
					// Undecompressable bytes get a gzipped invalid-request error and stop here; a
					// failure sending it is ignored.
					sendErrorMessage(socket, JsonRpcServices.ERROR_INVALID_REQUEST,true);
				} catch (StreamLineException e1) {
				}
			}
			return;
		}
		// Decompressed text follows the same path as text frames, but with compressed replies.
		onMessage(socket, request, true);
	}
}
