package com.syravio.brillien.core.component.server.discover.generator;

import java.util.LinkedList;
import java.util.List;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

/**
 * The API definition of presences: meta info, structures (data types) and entities (presences
 * with their services). Discover builds it; the plugin downloads it as JSON and generates sources
 * from it.
 */
public class Definition {

	private MetaInfo metaInfo;
	private List<Structure> structures = new LinkedList<Structure>();
	private List<Entity> entities = new LinkedList<Entity>();

	@JSONProperty(ignoreIfNull = true)
	public MetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(MetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	public List<Structure> getStructures() {
		return structures;
	}

	@JSONTypeHint(Structure.class)
	public void setStructures(List<Structure> structures) {
		this.structures = structures;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	@JSONTypeHint(Entity.class)
	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	@Override
	public String toString() {
		return "Definition{metaInfo=" + metaInfo + ", structures=" + structures + ", entities=" + entities + "}";
	}
}
