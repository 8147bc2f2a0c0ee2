/*
 * Streams log records to every connected client as JSON. Initialization connects the mediator,
 * then registers a handler on the main logger whose level is the shared threshold and whose
 * publish forwards to this instance's publish. Clients change the threshold by sending a level
 * name as text, and because the field is static the change applies to all clients at once.
 */
package com.syravio.brillien.services.websocket.applications;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.services.websocket.BrillienMediatorWebSocketApplication;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.glassfish.grizzly.websockets.WebSocket;

public class LogCatcherWebSocketApplication extends BrillienMediatorWebSocketApplication  {
	protected static LogCatcherWebSocketApplication webSocketApplicationInstance;
	static{
		init();
	}
	/**
	 * volatile because socket threads write it while logging threads read it.
	 */
	protected static volatile Level interstedLevel = Level.INFO;

	private static void init() {
		if (webSocketApplicationInstance == null) {
			webSocketApplicationInstance = new LogCatcherWebSocketApplication();
		}
	}
	
	public static LogCatcherWebSocketApplication getWebSocketApplicationInstance() {
		init();
		return webSocketApplicationInstance;
	}
	
	@Override
	public void initWebSocketApplication() throws BrillienException {
		super.initWebSocketApplication();
		logger.info(getClass().getSimpleName()+" just joined to the log handlers...");
		// A new handler is registered on every call to this method.
		BrillienContext.mainLogger.addHandler(new Handler() {
			@Override
			public synchronized Level getLevel() {
				return interstedLevel;
			}
			
			@Override
			public void publish(LogRecord record) {
				// Send failures are dropped so a broken socket cannot make the logging call throw.
				try {
					LogCatcherWebSocketApplication.this.publish(record);
				} catch (StreamLineException e) {
				}
			}
			
			@Override
			public void flush() {
			}
			
			@Override
			public void close() throws SecurityException {
			}
		});
		BrillienContext.basicLog(Level.INFO, "LogCatcherWebSocketApplication is capturing logs...");
	}

	@Override
	public void onMessage(WebSocket pSocket, String message) {
		// clients may set the level of the forwarded logs
		logger.info("Attempt to set log level:" + message);
		try {
			// Null or empty text leaves the level unchanged; Level.parse accepts names such as
			// "WARNING" or numbers such as "900", and an unknown name throws and is logged, also
			// leaving the level as it was.
			if (message != null && message.length() > 0) {
				interstedLevel = Level.parse(message);
			}
		} catch (Exception e) {
			logger.error("Cannot convert to Level:" + message, e);
		}
	}

	public void publish(LogRecord pRecord) throws StreamLineException {
		// With the threshold at INFO (800), a FINE record (500) is skipped unless it carries a
		// throwable, while WARNING (900) is sent.
		if (pRecord.getLevel().intValue() >= interstedLevel.intValue() || pRecord.getThrown() != null) {
			for (WebSocket webSocket : getWebSockets()) {
				if (webSocket.isConnected()) {
					// The record is serialized again for each open socket.
					webSocket.send(JsonServices.toJSON(pRecord));
				}
			}
		}
	}
}
