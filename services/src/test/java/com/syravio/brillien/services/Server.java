package com.syravio.brillien.services;

import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.transport.BrillienMediator;
import com.syravio.brillien.kernel.BrillienException;
import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the server of a test class (each runs in its own JVM) as the README's start does: the
 * shipped settings, with free loopback ports and the class's own settings, in the working folder,
 * an activator/ folder, BrillienContext.main. The example application is deployed by dropping its
 * jar into activator/.
 */
public final class Server {

    public static String http;
    public static String ws;
    public static BrillienMediator client;

    private Server() {
    }

    /** Settings are KEY=VALUE lines that the class adds to the shipped ones. */
    public static synchronized void start(String... extraSettings) throws Exception {
        if (client != null)
            return;
        IOServices.delete(new File("activator"));
        new File("activator").mkdirs();
        writeSettings(extraSettings);
        BrillienContext.main(new String[0]);
        http = "http://localhost:" + BrillienContext.WEBSERVER_PORT;
        ws = "ws://localhost:" + BrillienContext.WEBSERVER_PORT + BrillienContext.WEBSERVER_WEBSOCKET_CONTEXT;
        client = BrillienContext.newMediator("tester", "tester");
        client.connect();
        deploy(Path.of(System.getProperty("example.jar")), "hello.jar");
        waitFor(() -> greet("Ann") != null);
    }

    /** Writes brillien.properties: the shipped settings with free loopback ports and the given KEY=VALUE lines. */
    static void writeSettings(String... extraSettings) throws IOException {
        Properties settings = new Properties();
        settings.load(BrillienContext.class.getResourceAsStream("/brillien.properties"));
        settings.setProperty("WEBSERVER_PORT", freePort());
        settings.setProperty("JMX_SERVICE_PORT", freePort());
        for (String setting : extraSettings)
            settings.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        try (Writer out = new FileWriter("brillien.properties")) {
            settings.store(out, null);
        }
    }

    public static void deploy(Path jar, String name) throws IOException {
        Files.copy(jar, Path.of("activator", name), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Calls the example presence over the in-JVM transport. */
    public static String greet(String name) throws BrillienException {
        return client.sendGet(null, 5000, "Greeter", null, "greet", new InnerMap<String, Object>("name", name)).acquireResponse(String.class);
    }

    /** Retries until the condition holds, failing after 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            try {
                if (condition.call())
                    return;
            } catch (Exception e) {
            }
            Thread.sleep(200);
        }
        throw new AssertionError("Timed out");
    }

    private static String freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }
}
