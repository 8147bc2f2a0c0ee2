package com.syravio.brillien.core.component.server.discover.generator;

import java.util.LinkedHashMap;
import java.util.Map;

import org.svenson.JSONProperty;

/**
 * A data type of a definition: its name and its attributes, field name to type reference.
 */
public class Structure {

	private String name;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	@JSONProperty(ignoreIfNull = true)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * svenson fills the declared map class, so the attributes keep the order of the definition.
	 */
	public void setAttributes(LinkedHashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "Structure{name=" + name + ", attributes=" + attributes + "}";
	}
}
