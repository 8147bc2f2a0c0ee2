/*
 * Stores responses process-wide in a three-level map: recipient, then message, then service name.
 * cacheResponse creates missing levels with putIfAbsent and keeps only the first response stored
 * for a key. getCachedResponse walks the same levels and returns null at the first missing one.
 */
package com.syravio.brillien.ignition.transport;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches responses keyed by recipient, message and service name.
 */
public class BrillienCache {

    private static ConcurrentHashMap<String,ConcurrentHashMap<String,ConcurrentHashMap<String,BrillienCommunication>>> apiCache = new ConcurrentHashMap<>();

    public static <C extends BrillienCommunication> C getCachedResponse(String to,String message, String serviceName) {
        if (apiCache.containsKey(to)) {
            ConcurrentHashMap<String,ConcurrentHashMap<String,BrillienCommunication>> mcache = apiCache.get(to);
            if (mcache.containsKey(message)) {
                ConcurrentHashMap<String,BrillienCommunication> scache = mcache.get(message);
                // The cast is unchecked, so a type mismatch only fails as a ClassCastException
                // where the caller uses the result as C.
                return (C) scache.get(serviceName);
            }
        }
        return null;
    }

    public static <C extends BrillienCommunication> C cacheResponse(String to,String message, String serviceName, C response) {
        ConcurrentHashMap<String,ConcurrentHashMap<String,BrillienCommunication>> mcache;
        ConcurrentHashMap<String,BrillienCommunication> scache;
        if(!apiCache.containsKey(to)){
            apiCache.putIfAbsent(to,new ConcurrentHashMap<>());
        }
        mcache = apiCache.get(to);
        if(!mcache.containsKey(message)){
            mcache.putIfAbsent(message,new ConcurrentHashMap<>());
        }
        scache = mcache.get(message);
        if(!scache.containsKey(serviceName)){
            // ConcurrentHashMap rejects null, so a null response or key throws
            // NullPointerException. The argument is returned even when an earlier response stays
            // cached.
            scache.putIfAbsent(serviceName,response);
        }
        return response;
    }
}
