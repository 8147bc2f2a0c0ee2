package com.syravio.brillien.kernel.axiom.atomic;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

/**
 * The published services of a presence class. Not generic, so the parameterized return types stay
 * when a PresenceManager is used as a raw type.
 */
public interface PresenceServiceDescriptor {

    public Collection<Method> getServiceMethods();

    /**
     * Per service name: parameter name to parameter type name / parameter class.
     */
    public Map<String, Map<String, String>> getServiceParameters();
    public Map<String, Map<String, Class>> getServiceTypedParameters();
}
