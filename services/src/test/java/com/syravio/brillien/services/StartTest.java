/*
 * Runs against one server and its activator/ folder, in a fixed order because each test leaves
 * state the next one needs. Test 1 relies on the example deployed as activator/hello, test 3 reads
 * its unpacked presence.json and redeploys it, and test 4 deletes hello.jar. Test 5 stops every
 * service, so it must come last. withDescriptor builds a copy of the example jar with only its
 * descriptor replaced.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.core.management.component.MetaServices;
import com.syravio.brillien.kernel.BrillienException;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Deployment through activator/, and the stop. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    @BeforeAll
    static void start() throws Exception {
        Server.start();
    }

    /** The example jar with its descriptor replaced. */
    static Path withDescriptor(String name, String descriptor) throws Exception {
        // A temporary file whose name starts with the given prefix; Server.deploy gives it its
        // name inside activator/.
        Path jar = Files.createTempFile(name, ".jar");
        // Copies the example jar from the example.jar system property, entry by entry.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Path.of(System.getProperty("example.jar"))));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar.toFile()))) {
            // getNextEntry returns null after the last entry, which ends the copy.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // A fresh entry with only the name, so the output stream recomputes size and
                // checksum for bytes that may differ from the source.
                out.putNextEntry(new ZipEntry(entry.getName()));
                // presence.json gets the given descriptor in UTF-8 and its original bytes are
                // never read; every other entry is copied through readAllBytes, which stops at the
                // end of the current entry.
                out.write(entry.getName().equals("presence.json") ? descriptor.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        return jar;
    }

    @Test
    @Order(1)
    void deployedExampleAnswersWithItsDescriptorParameter() throws Exception {
        // Two names show that the greeting is built from the argument.
        assertEquals("Hello, Ann!", Server.greet("Ann"));
        assertEquals("Hello, Bob!", Server.greet("Bob"));
    }

    @Test
    @Order(2)
    void jarWithBrokenDescriptorIsRefusedAndTheServerGoesOn() throws Exception {
        // Truncated JSON, with the descriptor cut off after its first key.
        Server.deploy(withDescriptor("broken", "{ \"applicationName\": "), "broken.jar");
        // Waits until the jar is unpacked to activator/broken, which shows the deployer has
        // reached it.
        Server.waitFor(() -> new File("activator/broken").isDirectory());
        // A fixed two-second pause, because the check below is for something that must not appear,
        // so there is nothing to poll for.
        Thread.sleep(2 * 1000);
        // The refused jar registers no meta info.
        assertFalse(MetaServices.hasMetaInfo("broken"));
        // The earlier deployment still answers.
        assertEquals("Hello, Ann!", Server.greet("Ann"));
    }

    @Test
    @Order(3)
    void replacedJarIsRedeployed() throws Exception {
        // Turns the string literal "Hello" into "Hi" in the deployed descriptor, so the greeting
        // becomes "Hi, Ann!".
        String descriptor = Files.readString(Path.of("activator/hello/presence.json")).replace("\"Hello\"", "\"Hi\"");
        Thread.sleep(1100);
        // Same target name, so the running hello.jar is overwritten.
        Server.deploy(withDescriptor("hello", descriptor), "hello.jar");
        // Polls until the new greeting appears.
        Server.waitFor(() -> "Hi, Ann!".equals(Server.greet("Ann")));
    }

    @Test
    @Order(4)
    void removedJarIsUndeployed() throws Exception {
        // Deleting the jar from activator/ is what triggers undeployment.
        Files.delete(Path.of("activator/hello.jar"));
        // Waits for the unpacked folder to go, after which greet must fail.
        Server.waitFor(() -> !new File("activator/hello").exists());
        assertThrows(BrillienException.class, () -> Server.greet("Ann"));
    }

    @Test
    @Order(5)
    void stopBringsTheWebServerDown() throws Exception {
        // Stops all services; nothing after this in the class can use the server.
        BrillienServices.stopServices();
        Server.waitFor(() -> {
            try (Socket socket = new Socket("localhost", Integer.parseInt(Server.http.replaceAll(".*:", "")))) {
                return false;
            } catch (Exception refused) {
                return true;
            }
        });
    }
}
