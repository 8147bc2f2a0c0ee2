package com.syravio.brillien.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syravio.streamline.services.IOServices;

import java.io.File;
import java.lang.reflect.Field;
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

    @Test
    void generatedSourcesCompile() throws Exception {
        File project = new File("target/generated-project");
        IOServices.delete(project);
        Files.createDirectories(project.toPath().resolve("src/main"));
        Files.writeString(project.toPath().resolve("pom.xml"), "<project><version>1.0</version><build><finalName>shop</finalName></build></project>");
        Files.writeString(project.toPath().resolve("src/main/presence.json"), "{\n\"applicationName\": \"shop\",\n\"applicationVersion\": \"1.0\",\n\"activate\": {}\n}");

        JsonMappingGenerator generator = new JsonMappingGenerator();
        generator.setJsonFile(new File("src/test/resources/shopDefinition.json"));
        generator.setSrcDirectory(new File(project, "src"));
        Field projectDirectory = JsonMappingGenerator.class.getDeclaredField("projectDirectory");
        projectDirectory.setAccessible(true);
        projectDirectory.set(generator, project);
        generator.execute();

        List<String> sources;
        try (Stream<Path> files = Files.walk(project.toPath())) {
            sources = files.map(Path::toString).filter(name -> name.endsWith(".java")).sorted().collect(Collectors.toList());
        }
        assertEquals(7, sources.size(), sources.toString());
        assertTrue(Files.readString(project.toPath().resolve("src/main/presence.json")).contains("\"applicationVersion\": \"1.2_$SYSTEM_TIME\","));

        List<String> arguments = new ArrayList<>(List.of("-d", new File(project, "classes").getPath(), "-cp", System.getProperty("java.class.path")));
        arguments.addAll(sources);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        assertEquals(0, compiler.run(null, null, null, arguments.toArray(new String[0])));
    }
}
