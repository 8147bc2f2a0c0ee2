/*
 * Keeps one application instance and forwards each WebSocket event to the adapter set on it. While
 * no adapter is set, events are dropped. The static initializer creates the instance when the
 * class loads, and the accessor calls init again. The adapter can be replaced at any time through
 * the setter.
 */
package com.syravio.brillien.services.websocket.applications;

import com.syravio.brillien.services.websocket.BrillienMediatorWebSocketApplication;

import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAdapter;

public class DelegatorWebSocketApplication extends BrillienMediatorWebSocketApplication
{
	/**
	 * Created by init, first from the static initializer, and handed out by
	 * getWebSocketApplicationInstance. The null check in init keeps the first instance for every
	 * later call.
	 */
	private static DelegatorWebSocketApplication webSocketApplicationInstance;
	
    protected WebSocketAdapter webSocketAdapter;

    static
    {
    	init();
    }

    private static void init()
    {
    	if (webSocketApplicationInstance == null)
    	{
    		webSocketApplicationInstance = new DelegatorWebSocketApplication();
    	}
    }
    
    public static DelegatorWebSocketApplication getWebSocketApplicationInstance()
    {
    	init();
    	
    	return webSocketApplicationInstance;
    }
    
	public WebSocketAdapter getWebSocketAdapter()
	{
		return webSocketAdapter;
	}

	/**
	 * Setting null makes every handler below ignore its events.
	 */
	public void setWebSocketAdapter(WebSocketAdapter webSocketAdapter)
	{
		this.webSocketAdapter = webSocketAdapter;
	}

	public void onClose(WebSocket socket, DataFrame frame)
	{
		// The field is read once into a local, so the null check and the call use the same adapter
		// even if the setter replaces it in between. The other handlers follow the same pattern.
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onClose(socket, frame);
		}
	}

	public void onConnect(WebSocket socket)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onConnect(socket);
		}
	}

	public void onMessage(WebSocket socket, String text)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onMessage(socket, text);
		}
	}

	public void onMessage(WebSocket socket, byte[] bytes)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onMessage(socket, bytes);
		}
	}

	public void onPing(WebSocket socket, byte[] bytes)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onPing(socket, bytes);
		}
	}

	public void onPong(WebSocket socket, byte[] bytes)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onPong(socket, bytes);
		}
	}

	public void onFragment(WebSocket socket, String fragment, boolean last)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onFragment(socket, fragment, last);
		}
	}

	public void onFragment(WebSocket socket, byte[] fragment, boolean last)
	{
		WebSocketAdapter adapter = webSocketAdapter;
		if (adapter != null)
		{
			adapter.onFragment(socket, fragment, last);
		}
	}
}
