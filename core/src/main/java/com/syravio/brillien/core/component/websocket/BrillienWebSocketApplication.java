package com.syravio.brillien.core.component.websocket;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;

import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A websocket application published by the server. PresenceLoader gets each concrete subclass
 * through its static getWebSocketApplicationInstance(), initialises it and publishes it under the
 * websocket context followed by its deployment name.
 */
public abstract class BrillienWebSocketApplication extends WebSocketApplication {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	protected String serviceContext;

	/**
	 * Hook run before publishing; subclasses set up their mediator or listener here.
	 */
	public void initWebSocketApplication() throws BrillienException {
	}

	/**
	 * The simple class name.
	 */
	public String getDeploymentName() {
		return getClass().getSimpleName();
	}

	/**
	 * The path the application is published at.
	 */
	public void setServiceContext(String url) {
		serviceContext = url;
	}

	/**
	 * A socket that is no longer connected is skipped.
	 */
	protected void send(WebSocket socket, String text) {
		if (socket.isConnected())
			socket.send(text);
	}

	protected void send(WebSocket socket, byte[] data) {
		if (socket.isConnected())
			socket.send(data);
	}

	/**
	 * Hook to refuse a communication by throwing; the recipient presence checks API key and
	 * session itself.
	 */
	protected void checkCallPermissions(BrillienCommunication communication) throws BrillienException {
	}

	/**
	 * Hook to refuse a communication by throwing.
	 */
	protected void checkCallPreconditions(BrillienCommunication communication) throws BrillienException {
	}
}
