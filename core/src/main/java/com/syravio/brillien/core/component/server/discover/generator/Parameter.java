package com.syravio.brillien.core.component.server.discover.generator;

import org.svenson.JSONProperty;

/**
 * A parameter of a service: its name and its type, a Java class name or a generator type alias
 * such as "int[]" or "Order{}".
 */
public class Parameter {

	private String name;
	private String type;

	@JSONProperty(ignoreIfNull = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JSONProperty(ignoreIfNull = true)
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return name + ":" + type;
	}
}
