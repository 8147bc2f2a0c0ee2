/*
 * Holds per-jar data in static maps keyed by a jar reference name: the jar's descriptor reader,
 * the PresenceManagers registered from it, its class loader and a queue of activated presences.
 * init must run before any other method, because it creates the maps and a second call empties
 * them. The getters read the descriptor through the reader: the vendor fields, the main class,
 * clone mappings, and per-class parameters, parameter maps and parameter lists taken from presence
 * nodes under activate. Each getter that reads the descriptor returns a default or null when the
 * jar has no descriptor registered.
 */
package com.syravio.brillien.core.management.component;

import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.services.io.configuration.ConfigurationReader;
import com.syravio.streamline.services.io.configuration.ConfigurationTreeNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MetaServices {
	
	protected static ConcurrentHashMap<String, ConfigurationReader> metaInfos;
	protected static ConcurrentHashMap<String, List> sourceInfo;
	protected static ConcurrentHashMap<String, PresenceClassLoader> classLoaders;
	protected static ConcurrentHashMap<String, ConcurrentLinkedQueue> presences;

	public static void init(){
		metaInfos = new ConcurrentHashMap<String, ConfigurationReader>();
		sourceInfo = new ConcurrentHashMap<String, List>();
		classLoaders = new ConcurrentHashMap<String, PresenceClassLoader>();
		presences = new ConcurrentHashMap<String, ConcurrentLinkedQueue>();
		
	}
	
	public static void registerClassloader(String jarReferenceName,
			PresenceClassLoader loader) {
		classLoaders.put(jarReferenceName, loader);
		// Registering the same name again replaces both the loader and the queue with a new, empty
		// one.
		presences.put(jarReferenceName, new ConcurrentLinkedQueue());
	}
	
	public static void registerMetaInfo(String jarReferenceName,ConfigurationReader node){
		metaInfos.put(jarReferenceName, node);
	}
	
	public static boolean hasMetaInfo(String jarReferenceName){
		return metaInfos.containsKey(jarReferenceName);
	}
	
	public static List<PresenceManager> getSourceInfo(String jarReferenceName){
		// Returns null for a jar with no registered manager. Otherwise it returns the stored list
		// itself, not a copy.
		return (List<PresenceManager>) sourceInfo.get(jarReferenceName);
	}
	
	/**
	 * Synchronized so that two first registrations for the same jar cannot each create a list and
	 * lose one manager.
	 */
	public static synchronized void registerSourceInfo(String jarReferenceName,
			PresenceManager manager) {
		if (!sourceInfo.containsKey(jarReferenceName)){
			sourceInfo.put(jarReferenceName, new LinkedList());
		}
		 sourceInfo.get(jarReferenceName).add(manager);

	}

	public static float getDescriptionInfo(String jarReferenceName) {
		// A jar without a descriptor reports version 1.
		return!hasMetaInfo(jarReferenceName)?1:metaInfos.get(jarReferenceName).getFloatValue("descriptionVersion");
	}
	
	public static String getVendorName(String jarReferenceName) {
		return!hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getStringValue("vendor","name");
	}
	
	public static String getVendorHomePage(String jarReferenceName) {
		return!hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getStringValue("vendor","homePage");
	}
	
	public static String getVendorDescription(String jarReferenceName) {
		return!hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getStringValue("vendor","description");
	}

	public static HashMap<String,String> getClonePresences(String jarReferenceName) {
		if (!hasMetaInfo(jarReferenceName))
			return null;
		ConfigurationReader reader = 
				metaInfos.get(jarReferenceName);
		// Only presence nodes that have both originalName and cloneName contribute; any other node
		// is skipped.
		ConfigurationTreeNode[] nodes = reader.getTreeNodesByNodeName("presence", "activate");
		HashMap<String,String> res = new HashMap<String,String>();
		for (ConfigurationTreeNode node : nodes){
			if ( 
					reader.hasValue(node,"originalName") && 
					reader.hasValue(node,"cloneName")
					){
				// Keyed by clone name: cloneName "B" with originalName "A" gives B -> A, and a
				// repeated clone name keeps the later original.
				res.put(reader.getStringValue(node,"cloneName"),reader.getStringValue(node,"originalName"));
			}
		}
		return res;
	}
	
	public static HashMap<String,HashMap> getPresenceParameterMaps(String jarReferenceName,String className) {
		if (!hasMetaInfo(jarReferenceName))
			return null;
		ConfigurationReader reader = 
				metaInfos.get(jarReferenceName);
		ConfigurationTreeNode[] nodes = reader.getTreeNodesByNodeName("presence", "activate");
		for (ConfigurationTreeNode node : nodes){
			// Nodes without a class value are skipped. The first node whose class equals className
			// decides the result, so no match gives null and a match without parameterMap nodes
			// gives an empty map.
			if (reader.hasValue(node,"class")){
				String nodeClassName = reader.getStringValue(node,"class");
				if (nodeClassName.equals(className)){
					HashMap<String,HashMap> res = new HashMap<String,HashMap>();
					ConfigurationTreeNode[] parameters = reader.getTreeNodesByNodeName("parameterMap", node, "parameters");
					for (ConfigurationTreeNode parameterMap : parameters){
						// A repeated parameterMap name replaces the earlier map with a new one.
						res.put(reader.getStringValue(parameterMap,"name"),new HashMap());
						HashMap m = res.get(reader.getStringValue(parameterMap,"name"));
						if (reader.hasValue(parameterMap,"items")){
							// Only the first items node is read.
							ConfigurationTreeNode items = reader.getTreeNodesByNodeName("items", parameterMap)[0];
							ConfigurationTreeNode[] item = reader.getTreeNodesByNodeName("item", items);
							for (ConfigurationTreeNode i : item){
								m.put(reader.getStringValue(i,"name"),reader.getStringValue(i,"value"));
							}
						}
					}
					return res;
				}
			}
				
		}
		return null;
	}
	
	public static HashMap<String,List> getPresenceParameterLists(String jarReferenceName,String className) {
		if (!hasMetaInfo(jarReferenceName))
			return null;
		ConfigurationReader reader = 
				metaInfos.get(jarReferenceName);
		ConfigurationTreeNode[] nodes = reader.getTreeNodesByNodeName("presence", "activate");
		for (ConfigurationTreeNode node : nodes){
			String nodeClassName = reader.getStringValue(node,"class");
			// className is the receiver here, so it must not be null.
			if (className.equals(nodeClassName)){
				HashMap<String,List> parameterMap = new HashMap<String,List>();
				ConfigurationTreeNode[] parameters = reader.getTreeNodesByNodeName("parameterList", node, "parameters");
				for (ConfigurationTreeNode parameterList : parameters){
					parameterMap.put(reader.getStringValue(parameterList,"name"),new LinkedList());
					LinkedList l = (LinkedList) parameterMap.get(reader.getStringValue(parameterList,"name"));
					if (reader.hasValue(parameterList,"values")){
						ConfigurationTreeNode items = reader.getTreeNodesByNodeName("values", parameterList)[0];
						ConfigurationTreeNode[] item = reader.getTreeNodesByNodeName("value", items);
						for (ConfigurationTreeNode i : item){
							// Entries come from each value node's contained value, in the order
							// the reader returns the nodes.
							l.add(i.getContainedValue().getNodeValue());
						}
					}
				}
				return parameterMap;
			}
		}
		return null;
	}
	
	public static HashMap<String,String> getPresenceParameters(String jarReferenceName,String className) {
		if (!hasMetaInfo(jarReferenceName))
			return null;
		ConfigurationReader reader = 
				metaInfos.get(jarReferenceName);
		ConfigurationTreeNode[] nodes = reader.getTreeNodesByNodeName("presence", "activate");
		for (ConfigurationTreeNode node : nodes){
			String nodeClassName = reader.getStringValue(node,"class");
			if (className.equals(nodeClassName)){
				HashMap<String,String> parameterMap = new HashMap<String,String>();
				ConfigurationTreeNode[] parameters = reader.getTreeNodesByNodeName("parameter", node, "parameters");
				for (ConfigurationTreeNode parameter : parameters){
					// A repeated parameter name keeps the last value.
					parameterMap.put(reader.getStringValue(parameter,"name"),reader.getStringValue(parameter,"value"));
				}
				return parameterMap;
			}
		}
		return null;
	}

	public static List<String> getActivatedPresences(String jarReferenceName) {
		// Throws for a jar never passed to registerClassloader, because no queue exists for it.
		Object[] names = presences.get(jarReferenceName).toArray();
		List<String> activated = new LinkedList<String>();
		for (Object o : names){
			activated.add(o.toString());
		}
		return activated;
	}

	public static String getMainClass(String jarReferenceName){
		if (!hasMetaInfo(jarReferenceName))
			return null;
		ConfigurationReader reader = 
				metaInfos.get(jarReferenceName);
		// mainClass is read directly under activate, not from a presence node.
		return reader.hasValue("activate","mainClass")?
				reader.getStringValue("activate","mainClass"):
					null;
	}

	@SuppressWarnings("unchecked")
	public static String getJarReferenceName(PresenceManager manager) {
		// Linear search comparing with equals. The first jar found in the map's iteration order
		// wins, and null means the manager was never registered.
		for (String key : sourceInfo.keySet()){
			for (Iterator iterator = sourceInfo.get(key).iterator(); iterator.hasNext();) {
				Object o = iterator.next();
				if (o.equals(manager))
					return key;
			}
		}
		return null;
	}

	public static PresenceClassLoader getClassLoader(String jarName) {
		// null for a jar name never registered.
		return classLoaders.get(jarName);
	}
	
}
