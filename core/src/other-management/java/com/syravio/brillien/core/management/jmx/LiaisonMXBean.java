/*
 * Declares a JMX management interface for reading configuration, presences and server version, and
 * for shutting down.
 */
package com.syravio.brillien.core.management.jmx;

import javax.management.MXBean;

@MXBean
public interface LiaisonMXBean {
    public String[][] getConfigProperties();

    public String[] getPublishedPresencesNames();

    public String[] getPresenceStateSpace(String p_presenceName);

    public Double getServerVersion();

    /**
     * Not a getter, so JMX exposes it as an operation.
     */
    public void shutDown();
}
