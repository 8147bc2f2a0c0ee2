package com.syravio.brillien.ignition.jmx;

import java.lang.management.ManagementFactory;

/**
 * Names of the MBeans the JMX wrappers address.
 */
public class BeanStatics {

    public static final String THREAD_BEAN_NAME = ManagementFactory.THREAD_MXBEAN_NAME;
}
