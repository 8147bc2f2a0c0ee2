package com.syravio.brillien.ignition.transport.xmpp;

/**
 * XMPP constants of error code and strings etc.
 */
public class XmppServices {

	public static final int ERROR_CODE = 1000;

	public static final String MESSAGE_RPC_PREFIX = "RPC";
	public static final String MESSAGE_DELIMETER = " ";
	public static final String DEFAULT_RESOURCE_NAME = "rpc";
	public static final String JID_DELIMETER = "/";
	
}
