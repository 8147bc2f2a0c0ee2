package com.syravio.brillien.ignition.transport;

/**
 * The LoaderComplyer interface supplies class loaders for custom types which are not reachable by the default class loader.
 *
 */
public interface LoaderComplyer {
    /**
     * Obtains the ClassLoader for the given resource
     *
     * @param resource type of resource which needs to be loaded
     * @return an instance of ClassLoader which can handle specific resource
     */
    ClassLoader getLoader(String resource);
}
