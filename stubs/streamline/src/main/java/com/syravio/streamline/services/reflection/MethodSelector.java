/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.services.reflection;

import java.lang.reflect.Method;

/**
 * Chooses the methods that ReflectionServices.getServiceMethods gives.
 */
public interface MethodSelector {

    public boolean isMethodConvenient(Method m);
}
