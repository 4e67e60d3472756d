/*
 * Writes a translation file to a temporary directory and loads it through a class loader that sees
 * only that directory. The test then checks that spaces around "=" are dropped and that ":" works
 * as a separator as well.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Translation files in the properties format. */
class ResourceManagerTest {
    @Test
    void spacesAroundTheEqualsSignAreNotPartOfTheValue(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("g3rm.properties"), "g3.title = Hello World\ng3.name:Ann\n".getBytes("ISO-8859-1"));
        // The null parent leaves only the bootstrap loader above it, so the file has to come from
        // the temporary directory.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, null)) {
            ResourceManager.load(loader, "g3rm");
        }
        assertEquals("Hello World", ResourceManager.get("g3.title"));
        assertEquals("Ann", ResourceManager.get("g3.name"));
    }
}
