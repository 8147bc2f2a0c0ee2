/*
 * Test application that answers every incoming message with a fixed greeting, held as a lazily
 * checked singleton. Text frames get a text reply, and binary frames get the greeting's UTF-8
 * bytes as a binary reply.
 */
package com.syravio.brillien.services.websocket.applications;

import com.syravio.brillien.core.component.websocket.BrillienWebSocketApplication;

import java.nio.charset.Charset;

import org.glassfish.grizzly.websockets.WebSocket;

public class HelloWebSocketApplication extends BrillienWebSocketApplication {
	private static HelloWebSocketApplication webSocketApplicationInstance;
	static{
		init();
	}
	
	private static void init(){
		if(webSocketApplicationInstance==null){
			webSocketApplicationInstance = new HelloWebSocketApplication();
		}
	}
	
	public static HelloWebSocketApplication getWebSocketApplicationInstance(){
		init();
		return webSocketApplicationInstance;
	}
	
	@Override
    public void onMessage(WebSocket pSocket, String text) {
        pSocket.send("Hello!");
    }
	@Override
    public void onMessage(WebSocket pSocket, byte[] data) {
        // The reply mirrors the frame type of the request.
        pSocket.send("Hello!".getBytes(Charset.forName("UTF-8")));
    }

}
