/*
 * Serves JSON-RPC over plain text WebSocket frames through the mediator. Initialization first lets
 * the parent build and connect the mediator, then wraps it in a listener; onMessage passes each
 * text frame to that listener and sends back its JSON-serialized result. A null result sends
 * nothing, and a serialization failure returns the server error object.
 */
package com.syravio.brillien.services.websocket.applications;

import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.services.web.BrillienJsonRpcListener;
import com.syravio.brillien.services.websocket.BrillienMediatorWebSocketApplication;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.HashMap;

import org.glassfish.grizzly.websockets.WebSocket;

public class JsonRpcWebSocketApplication extends BrillienMediatorWebSocketApplication {
	protected static JsonRpcWebSocketApplication webSocketApplicationInstance;
	static{
		init();
	}
	
	/**
	 * Defaults to false and is read only when the listener is built, so it must be set before
	 * initialization.
	 */
	protected boolean ssoRequired;
	protected JsonRpcListener listener;
	
	private static void init(){
		if(webSocketApplicationInstance==null){
			webSocketApplicationInstance = new JsonRpcWebSocketApplication();
		}
	}
	
	public static JsonRpcWebSocketApplication getWebSocketApplicationInstance(){
		init();
		return webSocketApplicationInstance;
	}
	
	@Override
	public void initWebSocketApplication() throws BrillienException {
		super.initWebSocketApplication();
		// Must follow the super call, because the listener takes the mediator, which is assigned
		// there; it starts with an empty map.
		if(listener==null){
			listener = new BrillienJsonRpcListener(ssoRequired, logger, mediator, new HashMap<String, String>());
		}
	}

	/**
	 * Overridable hook so the compressed subclass can send the same error object as gzip bytes;
	 * nothing is sent on a closed socket.
	 */
	protected void sendErrorMessage(WebSocket pSocket, JsonRpcError error) {
		if(pSocket.isConnected()){
			try {
				pSocket.send(JsonServices.toJSON(error.wrapResponse()));
			} catch (StreamLineException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onMessage(WebSocket pSocket, String request) {
		// Fails while listener is still null, that is, before initWebSocketApplication has run.
		Object response = listener.process(request, null);
		if (response != null) {
			try {
				String reponseMessage = JsonServices.toJSON(response);
				if(pSocket.isConnected())
					pSocket.send(reponseMessage);
			} catch (StreamLineException e) {
				e.printStackTrace();
				if(pSocket.isConnected()){
					sendErrorMessage(pSocket, JsonRpcServices.ERROR_SERVER_ERROR);
				}
			}
		}
	}
}
