/*
 * A CouchDB document, built on the jcouchdb base document, that records one server node: its name,
 * version, whether its JMX service is on and on which port, and a last-report value. Equality
 * compares only the server name.
 */
package com.syravio.brillien.core.management.db.couchdbDocument;

import org.jcouchdb.document.BaseDocument;

public class NodePresence extends BaseDocument{
	protected String serverName;
	protected String serverVersion;
	protected boolean jmxServiceOn;
	protected int jmxServicePort;
	protected long lastReport;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public int getJmxServicePort() {
		return jmxServicePort;
	}

	public void setJmxServicePort(int jmxServicePort) {
		this.jmxServicePort = jmxServicePort;
	}

	public boolean isJmxServiceOn() {
		return jmxServiceOn;
	}

	public void setJmxServiceOn(boolean jmxServiceOn) {
		this.jmxServiceOn = jmxServiceOn;
	}

	public long getLastReport() {
		return lastReport;
	}

	public void setLastReport(long lastReport) {
		this.lastReport = lastReport;
	}

	/**
	 * Two records are equal when their server names match; version, JMX settings and last report
	 * are not compared.
	 */
	public boolean equals(NodePresence np){
		return serverName.equals(np.serverName);
	}
	
	/**
	 * Sends any object through the typed overload, so an argument that is not a NodePresence, null
	 * included, gives false.
	 */
	@Override
	public boolean equals(Object o){
		return (o instanceof NodePresence)&&equals((NodePresence)o);
	}
}
