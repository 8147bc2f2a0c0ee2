/*
 * Holds the generation settings of a definition as a svenson bean and maps a transport name to its
 * mediator class. getMediator is static and needs no instance, so transports listed in
 * getTransports can each be resolved on their own; an unknown name stops with a BrillienException
 * instead of returning null.
 */
package com.syravio.brillien.core.component.server.discover.generator;

import com.syravio.brillien.ignition.transport.amqp.AmqpMediator;
import com.syravio.brillien.ignition.transport.jsonrpc.JsonRpcMediator;
import com.syravio.brillien.ignition.transport.pure.PureMediator;
import com.syravio.brillien.ignition.transport.rest.RestMediator;
import com.syravio.brillien.ignition.transport.websocket.WebsocketMediator;
import com.syravio.brillien.ignition.transport.xmpp.XmppMediator;
import com.syravio.brillien.kernel.BrillienException;

import java.util.LinkedList;
import java.util.List;

import org.svenson.JSONProperty;

/**
 * What to generate from a definition and where: the package, the application name and api
 * version, and the transports a client and a test are generated for.
 */
public class MetaInfo {

	private String packageName;
	private String appName;
	private String apiVersion;
	/**
	 * Starts empty; its getter carries no ignoreIfNull mark, unlike the scalar settings.
	 */
	private List<String> transports = new LinkedList<String>();
	/**
	 * Null leaves the setting out of the JSON; only an explicit value is written.
	 */
	private Boolean generatePresence;
	private Boolean generateClient;
	private Boolean generateTests;

	/**
	 * The mediator class of a transport, named as the mediator without "Mediator" (pure, rest,
	 * jsonrpc, websocket, amqp, xmpp), in any case. ignition's transport Configuration has a
	 * create method for each.
	 */
	public static Class getMediator(String transport) throws BrillienException {
		// Appends "Mediator" and compares ignoring case with each simple name in turn, so "rest"
		// gives "restMediator", which matches RestMediator, and "JSONRPC" matches JsonRpcMediator.
		// A null transport becomes "nullMediator" and matches none.
		for (Class mediator : new Class[] { PureMediator.class, RestMediator.class, JsonRpcMediator.class, WebsocketMediator.class, AmqpMediator.class, XmppMediator.class }) {
			if ((transport + "Mediator").equalsIgnoreCase(mediator.getSimpleName()))
				return mediator;
		}
		// Reached when no mediator name matched, including for null or empty input.
		throw new BrillienException(-32009, "Unknown transport: " + transport);
	}

	@JSONProperty(ignoreIfNull = true)
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	@JSONProperty(ignoreIfNull = true)
	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@JSONProperty(ignoreIfNull = true)
	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public List<String> getTransports() {
		return transports;
	}

	public void setTransports(List<String> transports) {
		this.transports = transports;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getGeneratePresence() {
		return generatePresence;
	}

	public void setGeneratePresence(Boolean generatePresence) {
		this.generatePresence = generatePresence;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getGenerateClient() {
		return generateClient;
	}

	public void setGenerateClient(Boolean generateClient) {
		this.generateClient = generateClient;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getGenerateTests() {
		return generateTests;
	}

	public void setGenerateTests(Boolean generateTests) {
		this.generateTests = generateTests;
	}

	@Override
	public String toString() {
		// The generate flags are not printed.
		return "MetaInfo{packageName=" + packageName + ", appName=" + appName + ", apiVersion=" + apiVersion + ", transports=" + transports + "}";
	}
}
