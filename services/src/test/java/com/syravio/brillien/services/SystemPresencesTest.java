/*
 * Checks three system presences on a running server. Processor is checked through a script that
 * defines a new function, Discover through the definition, sample call and name lists it gives for
 * the example Greeter, and JMX through a remote connector read with ThreadImpl. The tests carry no
 * order annotations. The JMX test stops JMX services at its end, so no other test here depends on
 * JMX.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.brillien.core.component.server.JMXServices;
import com.syravio.brillien.core.component.server.discover.generator.Definition;
import com.syravio.brillien.core.component.server.discover.generator.Entity;
import com.syravio.brillien.core.component.server.discover.generator.Service;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienCommunication;
import com.syravio.brillien.ignition.jmx.mbeans.ThreadImpl;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.json.JsonServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The scripting presence, service discovery and JMX on the running server. */
class SystemPresencesTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    @Test
    void scriptDefinesAFunctionThatALaterCallReaches() throws Exception {
        // assume installs the script, which defines a function named twice, and answers "Done.".
        assertEquals("Done.", Server.client.sendGet(null, 5000, "Processor", null, "assume",
                new InnerMap<String, Object>("scriptedAssignment", "function twice(p) { return 'twice ' + (p.get('n') * 2); }")).acquireResponse(String.class));
        // A call to function "twice" on Processor reaches the scripted function: n=21 gives
        // p.get('n')*2 = 42, which joins with 'twice ' to give "twice 42".
        assertEquals("twice 42", Server.client.sendGet(null, 5000, "Processor", null, "twice",
                new InnerMap<String, Object>("n", 21)).acquireResponse(String.class));
        // The installed script is given back exactly as it was sent.
        assertEquals("function twice(p) { return 'twice ' + (p.get('n') * 2); }", Server.client.sendGet(null, 5000, "Processor", null,
                "getScriptedAssignment").acquireResponse(String.class));
    }

    @Test
    void discoverDefinesTheExamplePresence() throws Exception {
        // Asks for Greeter's definition at API version 1.0.
        Definition definition = Server.client.sendGet(null, 5000, "Discover", null, "getDefinition",
                new InnerMap<String, Object>("presence", "Greeter", "apiVersion", "1.0")).acquireResponse(Definition.class);
        // what the plugin writes and reads back
        definition = JsonServices.parseJSON(JsonServices.toJSON(definition), Definition.class);
        // Checked after the JSON round trip, so the value must survive serialization.
        assertEquals("example.hello", definition.getMetaInfo().getPackageName());
        Entity entity = definition.getEntities().get(0);
        assertEquals("Greeter", entity.getName());
        // Greeter is protected, so the entity carries no opening annotation; greet is opened by its own
        assertNull(entity.getAuthenticator());
        // Neither an authenticator flag nor a revealed mark sits on the entity.
        assertNull(entity.getRevealed());
        // get throws if greet is not among the services, which fails the test.
        Service greet = entity.getServices().stream().filter(s -> s.getName().equals("greet")).findFirst().get();
        assertEquals("java.lang.String", greet.getReturnType());
        // greet carries its own authenticator flag, unlike the entity.
        assertEquals(Boolean.TRUE, greet.getAuthenticator());
        // The parameter's name and type come from the service's own declaration.
        assertEquals("name", greet.getParameters().get(0).getName());
        assertEquals("java.lang.String", greet.getParameters().get(0).getType());
    }

    @Test
    void discoverSamplesACallOfTheApiVersionAsked() throws Exception {
        // A sample communication for greet at version 1.0.
        BrillienCommunication sample = Server.client.sendGet(null, 5000, "Discover", null, "getSampleCall",
                new InnerMap<String, Object>("presence", "Greeter", "service", "greet", "apiVersion", "1.0")).acquireResponse(BrillienCommunication.class);
        // The sample's subject is the service name.
        assertEquals("greet", sample.getSubject());
        // Greeter publishes no 2.0
        BrillienException e = assertThrows(BrillienException.class, () -> Server.client.sendGet(null, 5000, "Discover", null, "getSampleCall",
                new InnerMap<String, Object>("presence", "Greeter", "service", "greet", "apiVersion", "2.0")));
        // The exact message text, with no space after the colon.
        assertEquals("This presence is not known:Greeter", e.getMessage());
    }

    @Test
    void discoverListsThePresencesByApiVersion() throws Exception {
        // Keys are API versions: Greeter is listed under 1.0 and Discover under the server's own
        // version.
        Map<String, Object> names = Server.client.sendGet(null, 5000, "Discover", null, "getPresenceNames").acquireResponse(Map.class);
        // Each list is checked through its toString, and the whole map is printed if the check
        // fails.
        assertTrue(names.get("1.0").toString().contains("Greeter") && names.get(BrillienContext.SERVER_VERSION).toString().contains("Discover"), names.toString());
        // Nested as version, then presence, then that presence's services.
        Map<String, Map<String, Object>> services = Server.client.sendGet(null, 5000, "Discover", null, "getPresencesServices").acquireResponse(Map.class);
        assertTrue(services.get("1.0").get("Greeter").toString().contains("greet"), services.toString());
    }

    @Test
    void jmxClientReadsPlatformBeansThroughTheConnector() throws Exception {
        // An RMI connector found through the registry on localhost at JMX_SERVICE_PORT, bound
        // under the server's name.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + BrillienContext.JMX_SERVICE_PORT + "/" + BrillienContext.SERVER_NAME);
        try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The runtime name read remotely equals this JVM's own, so the connector serves the
            // platform MBeans of this process.
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), connection.getAttribute(new ObjectName("java.lang:type=Runtime"), "Name"));
            // ThreadImpl reads the thread bean through the remote connection, not locally.
            ThreadImpl threads = new ThreadImpl(connection);
            assertTrue(threads.getThreadCount() > 0);
            assertTrue(threads.getPeakThreadCount() >= threads.getThreadCount());
            assertTrue(threads.getAllThreadIds().length > 0);
        }
        JMXServices.stopJMXServices();
        // Once stopped, connecting to the same URL throws IOException.
        assertThrows(IOException.class, () -> JMXConnectorFactory.connect(url));
    }
}
