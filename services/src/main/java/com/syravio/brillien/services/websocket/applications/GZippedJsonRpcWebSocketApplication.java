/*
 * Serves JSON-RPC where requests and replies travel as gzip-compressed binary frames. A binary
 * frame is decompressed, handed to the listener the parent builds at initialization, and any
 * non-null result is serialized to JSON and compressed before sending. Errors go back the same
 * compressed way. Text frames still use the parent's uncompressed handling.
 */
package com.syravio.brillien.services.websocket.applications;

import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import org.glassfish.grizzly.websockets.WebSocket;

public class GZippedJsonRpcWebSocketApplication extends JsonRpcWebSocketApplication {
	/**
	 * A separate singleton field that hides the parent's static field of the same name, so each
	 * class keeps its own instance.
	 */
	protected static GZippedJsonRpcWebSocketApplication webSocketApplicationInstance;
	static{
		init();
	}
	
	private static void init(){
		if(webSocketApplicationInstance==null){
			webSocketApplicationInstance = new GZippedJsonRpcWebSocketApplication();
		}
	}
	
	public static GZippedJsonRpcWebSocketApplication getWebSocketApplicationInstance(){
		init();
		return webSocketApplicationInstance;
	}

	@Override
	protected void sendErrorMessage(WebSocket pSocket, JsonRpcError error) {
		if(pSocket.isConnected()){
			try {
				pSocket.send(IOServices.gzipCompress(JsonServices.toJSON(error.wrapResponse())));
			} catch (StreamLineException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessage(WebSocket pSocket, byte[] data) {
		String request = null;
		try {
			request = IOServices.gzipDecompress(data);
		} catch (StreamLineException e1) {
			e1.printStackTrace();
			if(pSocket.isConnected()){
				// Bytes that cannot be decompressed get the parse error and the method returns, so
				// the listener never sees them.
				sendErrorMessage(pSocket, JsonRpcServices.ERROR_PARSE);
			}
			return;
		}
		// listener is set by the parent's initWebSocketApplication, so that must run before any
		// frame arrives.
		Object response = listener.process(request, null);
		if (response != null) {
			try {
				String reponseMessage = JsonServices.toJSON(response);
				if(pSocket.isConnected())
					pSocket.send(IOServices.gzipCompress(reponseMessage));
			} catch (StreamLineException e) {
				e.printStackTrace();
				if(pSocket.isConnected()){
					// A failure in serializing or compressing the result is answered with the
					// server error object instead.
					sendErrorMessage(pSocket, JsonRpcServices.ERROR_SERVER_ERROR);
				}
			}
		}
	}
}
