/*
 * Reads UTF-8 text from the given path if that file exists. Otherwise it reads the classpath
 * resource /norterex/ plus only the file name, so a missing file in any directory falls back to
 * the same bundled resource. A missing resource throws IllegalStateException, and the private
 * constructor keeps the class from being instantiated from outside.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

final class TextLoader {
    @NotNull
    static String readText(@NotNull Path configPath) throws IOException {
        if (Files.exists(configPath)) {
            return Files.readString(configPath, StandardCharsets.UTF_8);
        }
        final String resourcePath = "/norterex/" + configPath.getFileName();
        try (final InputStream input = TextLoader.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IllegalStateException("Missing resource " + resourcePath);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private TextLoader() {
    }
}
