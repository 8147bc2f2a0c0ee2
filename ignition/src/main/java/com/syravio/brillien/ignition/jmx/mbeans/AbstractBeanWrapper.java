/*
 * Wraps one MBean, named at construction, behind typed get, set and invoke helpers that subclasses
 * call over an MBeanServerConnection. Reads and operations that fail for any reason return the
 * caller's default instead of throwing. A failed write is only logged through
 * BrillienContext.exceptionLog.
 */
package com.syravio.brillien.ignition.jmx.mbeans;

import com.syravio.brillien.ignition.BrillienContext;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Base of the wrappers that expose an MBean reached over an MBeanServerConnection; a failed
 * remote call gives the default value passed by the caller.
 */
public abstract class AbstractBeanWrapper {

    protected MBeanServerConnection connection;
    protected ObjectName objectName;

    public AbstractBeanWrapper(MBeanServerConnection connection, String beanName) {
        this.connection = connection;
        try {
            this.objectName = new ObjectName(beanName);
        } catch (MalformedObjectNameException e) {
            // A malformed name makes construction fail at once with an unchecked exception,
            // instead of failing on every later call.
            throw new IllegalArgumentException(e);
        }
    }

    public ObjectName getObjectName() {
        return objectName;
    }

    @SuppressWarnings("unchecked")
    protected <T> T get(String attribute, T defaultValue) {
        try {
            // The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller,
            // not in this catch.
            return (T) connection.getAttribute(objectName, attribute);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    protected void set(Attribute attribute) {
        try {
            connection.setAttribute(objectName, attribute);
        } catch (Exception e) {
            // The caller is not told of the failure; the attribute simply stays unchanged.
            BrillienContext.exceptionLog(getClass().getName(), "set", e);
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T invoke(String operation, Object[] params, String[] signature, T defaultValue) {
        try {
            return (T) connection.invoke(objectName, operation, params, signature);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    protected <T> T invoke(String operation, T defaultValue) {
        // For operations without parameters, this passes empty params and signature arrays.
        return invoke(operation, new Object[0], new String[0], defaultValue);
    }
}
