package com.syravio.brillien.core.component.server.discover.generator;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How the generator writes a type reference of a definition: the element type name, the Java text
 * of the whole type (containers included), the containers from the innermost outwards with their
 * pattern ("[]" a list, "{}" a map), the converter and the classes to import.
 */
public class TypeInfo {

	private String typeName;
	private String printName;
	private Class converter;
	private List<Class> toImport = new LinkedList<Class>();
	private boolean jsonType = true;
	private List<Class> containers = new LinkedList<Class>();
	private String containerPattern = "";

	public String getTypeName() {
		return typeName;
	}

	/**
	 * A print name already built around the old type name follows the new one: renaming "Int" to
	 * "Long" turns "List<Int>" into "List<Long>".
	 */
	public void setTypeName(String typeName) {
		if (printName != null && this.typeName != null)
			printName = printName.replaceAll("\\b" + Pattern.quote(this.typeName) + "\\b", Matcher.quoteReplacement(typeName));
		this.typeName = typeName;
	}

	/**
	 * The type name until a print name is set.
	 */
	public String getPrintName() {
		return printName == null ? typeName : printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public Class getConverter() {
		return converter;
	}

	public void setConverter(Class converter) {
		this.converter = converter;
	}

	public List<Class> getToImport() {
		return toImport;
	}

	public void addImportType(Class type) {
		toImport.add(type);
	}

	public boolean isJsonType() {
		return jsonType;
	}

	public void setJsonType(boolean jsonType) {
		this.jsonType = jsonType;
	}

	public List<Class> getContainers() {
		return containers;
	}

	public void addContainer(Class container) {
		containers.add(container);
	}

	public String getContainerPattern() {
		return containerPattern;
	}

	public void concatContainerPattern(String pattern) {
		containerPattern = containerPattern + pattern;
	}
}
