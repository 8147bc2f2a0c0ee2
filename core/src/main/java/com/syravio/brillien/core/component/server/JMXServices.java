/*
 * Starts and stops a remote JMX endpoint through static fields that start sets and stop reads.
 * startJMXServices creates an RMI registry on JMX_SERVICE_PORT, a new MBean server and a connector
 * server bound at a JNDI URL under SERVER_NAME. It then registers the platform MXBeans in that
 * server. Both methods log exceptions instead of throwing them.
 */
package com.syravio.brillien.core.component.server;

import com.syravio.brillien.ignition.BrillienContext;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Level;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class JMXServices {

    public static Registry registry;
    public static MBeanServer mbs;
    public static JMXServiceURL url;
    public static JMXConnectorServer cs;

    public static void startJMXServices() {
        try {
            // Creating a registry on a port already exported in this JVM fails, so a second start
            // needs stopJMXServices to run first.
            registry = LocateRegistry.createRegistry(BrillienContext.JMX_SERVICE_PORT);

            // Create an MBeanServer
            mbs = MBeanServerFactory.createMBeanServer();

            // Create an RMI connector server
            url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + BrillienContext.JMX_SERVICE_PORT + "/" + BrillienContext.SERVER_NAME);

            cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mbs);
            cs.start();
            BrillienContext.systemLog(Level.CONFIG, "\nStart the RMI connector server at:" + BrillienContext.JMX_SERVICE_PORT,
                    BrillienContext.SERVER_NAME,
                    url.toString());

            // Register the platform MXBeans
            mbs.registerMBean(ManagementFactory.getClassLoadingMXBean(), new ObjectName(
                    "java.lang:type=ClassLoading"));
            // The MBean server is separate from the platform one, so these calls copy the platform
            // MXBeans into it under their standard java.lang names.
            mbs.registerMBean(ManagementFactory.getMemoryMXBean(),
                    new ObjectName("java.lang:type=Memory"));
            mbs.registerMBean(ManagementFactory.getRuntimeMXBean(),
                    new ObjectName("java.lang:type=Runtime"));
            mbs.registerMBean(ManagementFactory.getThreadMXBean(),
                    new ObjectName("java.lang:type=Threading"));
            mbs.registerMBean(ManagementFactory.getCompilationMXBean(),
                    new ObjectName("java.lang:type=Compilation"));
            mbs.registerMBean(ManagementFactory.getOperatingSystemMXBean(),
                    new ObjectName("java.lang:type=OperatingSystem"));
        } catch (Exception e) {
            // A failure partway through leaves the earlier fields set; for example, the registry
            // stays exported if the connector fails to start.
            BrillienContext.exceptionLog("JMXServices", "startJMXServices", e);
        }
    }

    public static void stopJMXServices() {
        try {
            BrillienContext.systemLog(Level.CONFIG, "Stopping JMX Services...");
            if (mbs != null) {
                // The registry is unexported with force set, so its port is freed even while calls
                // are in progress; the static fields are not cleared.
                cs.stop();
                // startJMXServices creates the registry again
                UnicastRemoteObject.unexportObject(registry, true);
            }
        } catch (Exception e) {
            BrillienContext.exceptionLog("JMXServices", "stopJMXServices", e);
        }
    }
}
