/*
 * Turns an XMPP message into an XmppCommunication only when its trimmed body starts with "RPC ".
 * The JSON after that prefix is parsed, and any other message yields null.
 */
package com.syravio.brillien.ignition.transport.xmpp;

import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.json.JsonServices;

import org.jivesoftware.smack.packet.Message;

public class XmppCommunication extends BrillienCommunication {

	public XmppCommunication() {
		super();
	}

	public static XmppCommunication wrap(Message msg) throws BrillienException{
		if(msg.getBody() == null){
			return null;
		}
		String body = msg.getBody().trim();
		if(!body.startsWith("RPC ")){
			return null;
		}
		try {
			// The first space is the one in the "RPC " prefix, so everything after it is parsed as
			// JSON. Parse failures become BrillienException.
			return JsonServices.parseJSON(body.substring(body.indexOf(" ")+1), XmppCommunication.class);
		} catch (StreamLineException e) {
			throw new BrillienException(e);
		}
	}

}
