/*
 * Runs JsonMappingGenerator on a definition inside a project rebuilt under target, then checks
 * what the generator leaves there. The first case checks the number of Java sources, the raised
 * versions in pom.xml and presence.json, that the sources compile with the system Java compiler
 * against the test class path, and that a generated class round-trips JSON. A second case checks
 * the client written for a definition without an apiVersion. generate deletes and rebuilds the
 * same directory, so each test starts from the same files.
 */
package com.syravio.brillien.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.streamline.services.IOServices;
import com.syravio.streamline.services.json.JsonServices;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/** The generate goal on a small definition: the sources it writes compile against the project's modules. */
class JsonMappingGeneratorTest {

    /**
     * The version is filled in twice: "%<s" reuses the argument of the preceding "%s", so
     * finalName always follows the version.
     */
    static final String POM = "<project>\n<modelVersion>4.0.0</modelVersion>\n<artifactId>shop</artifactId>\n<version>%s</version>\n"
            + "<dependencies><dependency><artifactId>junit</artifactId><version>4.13.2</version></dependency></dependencies>\n"
            + "<build><finalName>shop-%<s</finalName></build>\n</project>";

    /** Runs the goal on the definition in a fresh project holding a pom of version 1.0-SNAPSHOT. */
    static File generate(File definition) throws Exception {
        File project = new File("target/generated-project");
        // Deleting first keeps sources from an earlier run from being counted or compiled.
        IOServices.delete(project);
        Files.createDirectories(project.toPath().resolve("src/main"));
        Files.writeString(project.toPath().resolve("pom.xml"), String.format(POM, "1.0-SNAPSHOT"));
        Files.writeString(project.toPath().resolve("src/main/presence.json"), "{\n\"applicationName\": \"shop\",\n\"applicationVersion\": \"1.0\",\n\"activate\": {}\n}");

        JsonMappingGenerator generator = new JsonMappingGenerator();
        generator.setJsonFile(definition);
        generator.setSrcDirectory(new File(project, "src"));
        // The project directory is set through the declared field projectDirectory, made
        // accessible by reflection; the pom and presence.json that the test checks later sit in
        // that directory.
        Field projectDirectory = JsonMappingGenerator.class.getDeclaredField("projectDirectory");
        projectDirectory.setAccessible(true);
        projectDirectory.set(generator, project);
        generator.execute();
        return project;
    }

    @Test
    void generatedSourcesCompile() throws Exception {
        File project = generate(new File("src/test/resources/shopDefinition.json"));

        List<String> sources;
        try (Stream<Path> files = Files.walk(project.toPath())) {
            sources = files.map(Path::toString).filter(name -> name.endsWith(".java")).sorted().collect(Collectors.toList());
        }
        // The file list goes into the failure message, so a wrong count shows which sources were
        // written.
        assertEquals(7, sources.size(), sources.toString());
        // The generator is expected to rewrite both versions: "1.0" in presence.json becomes
        // "1.2_$SYSTEM_TIME", and the pom's 1.0-SNAPSHOT becomes 1.2-SNAPSHOT, finalName included.
        assertTrue(Files.readString(project.toPath().resolve("src/main/presence.json")).contains("\"applicationVersion\": \"1.2_$SYSTEM_TIME\","));
        assertEquals(String.format(POM, "1.2-SNAPSHOT"), Files.readString(project.toPath().resolve("pom.xml")));

        List<String> arguments = new ArrayList<>(List.of("-d", new File(project, "classes").getPath(), "-cp", System.getProperty("java.class.path")));
        arguments.addAll(sources);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // JavaCompiler.run returns 0 on success; the null streams make it use the standard input,
        // output and error.
        assertEquals(0, compiler.run(null, null, null, arguments.toArray(new String[0])));

        // a list of maps of numbers reads back from its own JSON, as a communication's parameter does
        try (URLClassLoader classes = new URLClassLoader(new URL[] { new File(project, "classes").toURI().toURL() }, getClass().getClassLoader())) {
            String item = "{\"stock\":[{\"mon\":2}]}";
            // The class loader's parent is the test's own loader, so the generated Item class can
            // resolve the library classes it refers to. Equal strings mean the nested list, the
            // map and the integer 2 survive parsing and printing unchanged.
            assertEquals(item, JsonServices.toJSON(JsonServices.parseJSON(item, classes.loadClass("demo.shop.spec.Item"))));
        }
    }

    /** A definition as downloaded names no apiVersion: its client calls the server's latest version. */
    @Test
    void definitionWithoutApiVersionIsGenerated() throws Exception {
        // The definition is written under target, outside the project directory that generate
        // deletes.
        File definition = new File("target/noVersionDefinition.json");
        Files.writeString(definition.toPath(), "{\"metaInfo\": {\"packageName\": \"demo.shop\", \"transports\": [\"pure\"], \"generatePresence\": true, \"generateClient\": true,"
                + " \"generateTests\": true}, \"structures\": [], \"entities\": [{\"name\": \"shop\", \"services\": [{\"name\": \"count\", \"returnType\": \"int\", \"parameters\": []}]}]}");
        File project = generate(definition);
        // With no apiVersion in the definition, the client passes null as the version argument.
        assertTrue(Files.readString(project.toPath().resolve("src/main/java/demo/shop/client/ShopPureClient.java")).contains("prepareNewCommunication( \"Shop\", null, \"count\""));
    }
}
