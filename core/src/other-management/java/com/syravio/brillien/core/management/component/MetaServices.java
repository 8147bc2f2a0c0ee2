/*
 * Keeps a process-wide static registry of loaded components, keyed by jar reference name, that
 * stores each component's parsed Configuration, class loader, queue of activated presence names
 * and the PresenceManager objects it contributes. init must run before any other method, because
 * every map is null until it creates them. The lookup methods read presences, parameters, vendor
 * text and the activator class from the registered Configuration. When no descriptor is registered
 * for a name, they fall back to a default value or null.
 */
package com.syravio.brillien.core.management.component;

import com.syravio.brillien.core.management.component.structure.Configuration;
import com.syravio.brillien.core.management.component.structure.PresenceDef;
import com.syravio.brillien.ignition.classloading.PresenceClassLoader;
import com.syravio.brillien.kernel.axiom.atomic.PresenceManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MetaServices {

    protected static ConcurrentHashMap<String, Configuration> metaInfos;
    protected static ConcurrentHashMap<String, List> sourceInfo;
    protected static ConcurrentHashMap<String, PresenceClassLoader> classLoaders;
    /**
     * Holds a queue of activated presence names per jar name, created empty when the class loader
     * is registered.
     */
    protected static ConcurrentHashMap<String, ConcurrentLinkedQueue> presences;

    public static void init() {
        metaInfos = new ConcurrentHashMap<>();
        sourceInfo = new ConcurrentHashMap<>();
        classLoaders = new ConcurrentHashMap<>();
        presences = new ConcurrentHashMap<>();
    }

    /**
     * Registering a loader again under the same name also replaces its presence queue with a new
     * empty one.
     */
    public static void registerClassloader(String jarReferenceName, PresenceClassLoader loader) {
        classLoaders.put(jarReferenceName, loader);
        presences.put(jarReferenceName, new ConcurrentLinkedQueue());
    }

    public static void registerMetaInfo(String jarReferenceName, Configuration config) {
        metaInfos.put(jarReferenceName, config);
    }
    
    public static boolean hasMetaInfo(String jarReferenceName){
        return metaInfos.containsKey(jarReferenceName);
    }

    public static List<PresenceManager> getSourceInfo(String jarReferenceName) {
        return sourceInfo.get(jarReferenceName);
    }

    /**
     * Synchronized so the check, the list creation and the append happen together; without it, two
     * first registrations for one name could each put a new list, and one manager would be lost.
     */
    public static synchronized void registerSourceInfo(String jarReferenceName, PresenceManager manager) {
        if (!sourceInfo.containsKey(jarReferenceName)) {
            sourceInfo.put(jarReferenceName, new LinkedList());
        }
        sourceInfo.get(jarReferenceName).add(manager);
    }

    /**
     * Reports 1.0 for a name with no descriptor, so callers always get a number.
     */
    public static double getDescriptionInfo(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return 1.0;
        }
        return metaInfos.get(jarReferenceName).getDescriptionVersion().doubleValue();
    }

    public static String getVendorName(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return "Not defined.";
        }
        return metaInfos.get(jarReferenceName).getVendor().getName();
    }

    public static String getVendorHomePage(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return "Not defined.";
        }
        return metaInfos.get(jarReferenceName).getVendor().getHomePage();
    }

    public static String getVendorDescription(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return "Not defined.";
        }
        return metaInfos.get(jarReferenceName).getVendor().getDescription();
    }

    /**
     * Maps clone name to original name: a def with clone "B" and original "A" gives {B=A}. Defs
     * missing either name are skipped, and a repeated clone name keeps the last original.
     */
    public static Map<String, String> getClonePresences(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return null;
        }
        HashMap<String, String> res = new HashMap<>();
        for (PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()) {
            if (def.getCloneName()!=null && def.getOriginalName()!=null) {
                res.put(def.getCloneName(), def.getOriginalName());
            }
        }
        return res;
    }
    
    /**
     * Returns each def's class name in descriptor order, null entries included.
     */
    public static List<String> getPresences(String jarReferenceName){
        if (!hasMetaInfo(jarReferenceName)) {
            return null;
        }
        LinkedList<String> res = new LinkedList<>();
        for (PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()) {
            res.add(def.getClassName());
        }
        return res;
    }
    
    /**
     * Returns the parameters of the first def whose class name equals className, or null when the
     * jar has no descriptor or no def matches.
     */
    public static Map<String, Object> getPresenceParameters(String jarReferenceName, String className){
        if (!hasMetaInfo(jarReferenceName)) {
            return null;
        }
        for (PresenceDef def : metaInfos.get(jarReferenceName).getActivate().getPresences()) {
            if (def.getClassName()!=null && def.getClassName().equals(className)) {
                return def.getParameters();
            }
        }
        return null;
    }
    
    /**
     * Requires registerClassloader to have run for this name, since the queue is only created
     * there; the result is a snapshot that later queue changes don't affect.
     */
    public static List<String> getActivatedPresences(String jarReferenceName){
        Object[] names = presences.get(jarReferenceName).toArray();
        List<String> activated = new LinkedList<>();
        for (Object o : names){
            activated.add(o.toString());
        }
        return activated;
    }

    public static String getMainClass(String jarReferenceName) {
        if (!hasMetaInfo(jarReferenceName)) {
            return null;
        }
        return metaInfos.get(jarReferenceName).getActivate().getActivator();
    }

    /**
     * Scans every registered list using equals. If one manager sits under several names, which
     * name is returned depends on map iteration order.
     */
    public static String getJarReferenceName(PresenceManager manager) {
        for (String key : sourceInfo.keySet()) {
            for (Object o : sourceInfo.get(key)) {
                if (o.equals(manager)) {
                    return key;
                }
            }
        }
        return null;
    }

    public static PresenceClassLoader getClassLoader(String jarName) {
        return classLoaders.get(jarName);
    }
}
