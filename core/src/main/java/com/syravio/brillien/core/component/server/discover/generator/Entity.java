/*
 * Holds one presence of a definition as a mutable bean that svenson reads and writes through its
 * getters and setters. Any property whose getter is marked ignoreIfNull is left out of the JSON
 * while it is null.
 */
package com.syravio.brillien.core.component.server.discover.generator;

import java.util.LinkedList;
import java.util.List;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * A presence of a definition. logLevel is the name of a PresenceService level constant. The
 * generator writes a true authenticator or revealed flag as the annotation of that name.
 */
public class Entity {

	private String name;
	private String logLevel;
	/**
	 * Boolean wrappers, so null means "not stated" and the value is left out of the JSON, while an
	 * explicit false is still written.
	 */
	private Boolean needToSystemLog;
	private Boolean authenticator;
	private Boolean revealed;
	/**
	 * Starts empty rather than null, but setServices stores whatever list it gets, so passing null
	 * makes getServices return null.
	 */
	private List<Service> services = new LinkedList<Service>();

	@JSONProperty(ignoreIfNull = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JSONProperty(ignoreIfNull = true)
	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getNeedToSystemLog() {
		return needToSystemLog;
	}

	public void setNeedToSystemLog(Boolean needToSystemLog) {
		this.needToSystemLog = needToSystemLog;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(Boolean authenticator) {
		this.authenticator = authenticator;
	}

	@JSONProperty(ignoreIfNull = true)
	public Boolean getRevealed() {
		return revealed;
	}

	public void setRevealed(Boolean revealed) {
		this.revealed = revealed;
	}

	public List<Service> getServices() {
		return services;
	}

	/**
	 * The type hint makes svenson build each parsed list element as a Service instead of a generic
	 * map.
	 */
	@JSONTypeHint(Service.class)
	public void setServices(List<Service> services) {
		this.services = services;
	}

	@Override
	public String toString() {
		// Leaves out logLevel and the flags, so two entities that differ only there print the
		// same.
		return "Entity{name=" + name + ", services=" + services + "}";
	}
}
