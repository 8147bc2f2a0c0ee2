/*
 * Holds per-application metadata in static concurrent maps keyed by jar reference name: the parsed
 * configuration, the class loader, and the presence managers registered for that jar along with
 * their names. init must run before anything else, because every map starts out null. The
 * registration methods fill the maps. The query methods read presence definitions from the stored
 * configuration and fall back to defaults or null when a jar has no configuration.
 */
package com.syravio.brillien.core.management.component;

import com.syravio.brillien.core.management.component.structure.Configuration;
import com.syravio.brillien.core.management.component.structure.PresenceDef;
import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaServices {
	protected static ConcurrentHashMap<String, Configuration> metaInfos;
	protected static ConcurrentHashMap<String, List<PresenceManager>> presenceManagers;
	protected static ConcurrentHashMap<String, PresenceClassLoader> classLoaders;
	/**
	 * Names of registered presence managers per jar, in the same order as the matching
	 * presenceManagers list.
	 */
	protected static ConcurrentHashMap<String, List<String>> presences;
	
	public static void init(){
		metaInfos = new ConcurrentHashMap<String, Configuration>();
		presenceManagers = new ConcurrentHashMap<String, List<PresenceManager>>();
		presences = new ConcurrentHashMap<String, List<String>>();
		classLoaders = new ConcurrentHashMap<String, PresenceClassLoader>(); 
	}
	
	/**
	 * Replaces any existing manager list for this jar with an empty one, so managers registered
	 * earlier under the same name are dropped.
	 */
	public static void registerClassloader(String jarReferenceName, PresenceClassLoader loader){
		classLoaders.put(jarReferenceName, loader);
		presenceManagers.put(jarReferenceName, new LinkedList<PresenceManager>());
	}
	
	public static void registerMetaInfo(String jarReferenceName, Configuration config) throws BrillienException{
		for(PresenceDef def : config.getActivate().getPresences()){
			def.setParameters(def.getParameters());
		}
		metaInfos.put(jarReferenceName, config);
	}
	
	public static boolean hasMetaInfo(String jarReferenceName){
		return metaInfos.containsKey(jarReferenceName);
	}
	
	public static Configuration getMetaInfo(String jarReferenceName){
		return metaInfos.get(jarReferenceName);
	}
	
	public static List<PresenceManager> getPresenceManager(String jarReferenceName){
		return presenceManagers.get(jarReferenceName);
	}

	/**
	 * Creates both per-jar lists on first use, so it works even if registerClassloader was never
	 * called for this jar.
	 */
	public static void registerPresenceManager(String jarReferenceName, PresenceManager manager){
		if(!presenceManagers.containsKey(jarReferenceName)){
			presenceManagers.put(jarReferenceName, new LinkedList<PresenceManager>());
		}
		if(!presences.containsKey(jarReferenceName)){
			presences.put(jarReferenceName, new LinkedList<String>());
		}
		presenceManagers.get(jarReferenceName).add(manager);
		presences.get(jarReferenceName).add(manager.getName());
	}
	
	/**
	 * Without a configuration, these getters return placeholders instead of null: "1.0" for the
	 * version and "Not defined." for the vendor fields.
	 */
	public static String getApplicationVersion(String jarReferenceName){
		return !hasMetaInfo(jarReferenceName)?"1.0":metaInfos.get(jarReferenceName).getApplicationVersion();
	}
	
	public static String getVendorName(String jarReferenceName){
		return !hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getVendor().getName();
	}
	
	public static String getVendorHomePage(String jarReferenceName){
		return !hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getVendor().getHomePage();
	}
	
	public static String getVendorDescription(String jarReferenceName){
		return !hasMetaInfo(jarReferenceName)?"Not defined.":metaInfos.get(jarReferenceName).getVendor().getDescription();
	}
	
	/**
	 * Maps clone name to original name and skips definitions that lack either name. A configured
	 * jar without clones gives an empty map, and an unknown jar gives null.
	 */
	public static Map<String, String> getClonePresences(String jarReferenceName){
		if(!hasMetaInfo(jarReferenceName)){
			return null;
		}
		HashMap<String, String> res = new HashMap<String, String>();
		for(PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()){
			if(def.getCloneName() == null || def.getOriginalName() == null){
				continue;
			}
			res.put(def.getCloneName(), def.getOriginalName());
		}
		return res;
	}
	
	public static List<String> getJarReferences(){
		return new InnerList<String>(metaInfos.keySet());
	}
	
	/**
	 * Class names in definition order; null when the jar has no configuration.
	 */
	public static List<String> getPresences(String jarReferenceName){
		if(!hasMetaInfo(jarReferenceName)){
			return null;
		}
		LinkedList<String> res = new LinkedList<String>();
		for(PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()){
			res.add(def.getClassName());
		}
		return res;
	}
	
	/**
	 * Returns the parameters of the first definition whose class name equals className, or null
	 * when the jar or the class is unknown.
	 */
	public static Map<String, Object> getPresenceParameters(String jarReferenceName, String className){
		if(!hasMetaInfo(jarReferenceName)){
			return null;
		}
		for(PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()){
			if(def.getClassName() != null && def.getClassName().equals(className)){
				return def.getParameters();
			}
		}
		return null;
	}
	
	/**
	 * Reads the names recorded by registerPresenceManager, not the configured definitions that
	 * getPresences returns.
	 */
	public static List<String> getActivatedPresences(String jarReferenceName){
		return new InnerList<String>(presences.get(jarReferenceName));
	}
	
	public static String getMainClass(String jarReferenceName){
		if(!hasMetaInfo(jarReferenceName)){
			return null;
		}
		return metaInfos.get(jarReferenceName).getActivate().getActivator();
	}
	
	/**
	 * Scans every jar's managers in turn, comparing by equals. If the same manager sits under
	 * several jars, which one is returned depends on the unspecified map iteration order.
	 */
	public static String getJarReferenceName(PresenceManager manager){
		for(String key : presenceManagers.keySet()){
			for(Object o: presenceManagers.get(key))
				if(o.equals(manager)){
					return key;
				}
		}
		return null;
	}
	
	public static PresenceClassLoader getClassLoader(String jarName){
		return classLoaders.get(jarName);
	}
}
