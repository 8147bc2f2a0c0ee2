/*
 * Holds one published method of an entity as a svenson bean: its name, return type, annotation
 * flags and ordered parameters. Getters marked ignoreIfNull drop unset values from the JSON, and
 * the type hint on setParameters makes parsed entries Parameter objects.
 */
package com.syravio.brillien.core.component.server.discover.generator;

import java.util.LinkedList;
import java.util.List;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * A published method of an entity. returnType and the parameter types are Java class names or
 * generator type aliases. The generator writes a true flag as the annotation of that name.
 */
public class Service {

	private String name;
	private String returnType;
	/**
	 * Null means the flag was not given and is left out of the JSON; an explicit false is still
	 * written.
	 */
	private Boolean authenticator;
	private Boolean revealed;
	private Boolean nullResponseAllowed;
	/**
	 * Parameter order follows the list, as LinkedList keeps insertion order.
	 */
	private List<Parameter> parameters = new LinkedList<Parameter>();

	@JSONProperty(ignoreIfNull = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JSONProperty(ignoreIfNull = true)
	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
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

	@JSONProperty(ignoreIfNull = true)
	public Boolean getNullResponseAllowed() {
		return nullResponseAllowed;
	}

	public void setNullResponseAllowed(Boolean nullResponseAllowed) {
		this.nullResponseAllowed = nullResponseAllowed;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Without this hint svenson would not know to build Parameter instances for the list elements.
	 */
	@JSONTypeHint(Parameter.class)
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	@Override
	public String toString() {
		// The three flags are not printed.
		return "Service{name=" + name + ", returnType=" + returnType + ", parameters=" + parameters + "}";
	}
}
