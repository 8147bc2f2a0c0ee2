/*
 * Runs the plugin's DefinitionDownloader goal against the running server with the example
 * deployed, setting its parameters as Maven would. The goal reads clientConfiguration.json from
 * the working folder, which points it at PurityServlet on the server's port. The test parses the
 * written GreeterDefinition.json back and checks its package, entity name and the greet service's
 * parameter and return type.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syravio.brillien.core.component.server.discover.generator.Definition;
import com.syravio.brillien.core.component.server.discover.generator.Service;
import com.syravio.brillien.plugin.DefinitionDownloader;
import com.syravio.streamline.services.json.JsonServices;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The plugin's download goal against the running server with the example deployed: Greeter's definition through PurityServlet. */
class DefinitionDownloadTest {

    @Test
    void downloadGoalWritesTheDefinitionOfTheExamplePresence() throws Exception {
        Server.start();
        Files.writeString(Path.of("clientConfiguration.json"), "{\"senderName\": \"plugin\", \"protocol\": \"http\", \"host\": \"localhost\", \"port\": "
                + Server.http.replaceAll(".*:", "") + ", \"dispatcherPath\": \"/PurityServlet\"}");
        // Removing an old file ensures the checks read only what this run wrote.
        Files.deleteIfExists(Path.of("GreeterDefinition.json"));

        DefinitionDownloader downloader = new DefinitionDownloader();
        set(downloader, "configFile", Path.of("clientConfiguration.json").toFile());
        set(downloader, "presenceName", "Greeter");
        downloader.execute();

        Definition definition = JsonServices.parseJSON(Files.readString(Path.of("GreeterDefinition.json")), Definition.class);
        assertEquals("example.hello", definition.getMetaInfo().getPackageName());
        assertEquals("Greeter", definition.getEntities().get(0).getName());
        // greet must be among the services, or orElseThrow fails the test.
        Service greet = definition.getEntities().get(0).getServices().stream().filter(s -> s.getName().equals("greet")).findFirst().orElseThrow();
        assertEquals("name", greet.getParameters().get(0).getName());
        assertEquals("java.lang.String", greet.getReturnType());
    }

    /** As Maven sets a goal's parameters: into the fields. */
    private static void set(Object mojo, String field, Object value) throws Exception {
        // getDeclaredField looks only at the mojo's own class, so the field must be declared there
        // and not inherited. setAccessible lets private fields be set.
        Field f = mojo.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(mojo, value);
    }
}
