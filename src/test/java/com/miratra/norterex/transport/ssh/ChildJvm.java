package com.miratra.norterex.transport.ssh;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Starts a main class of the build in a child JVM, as git or ssh would start a helper program. */
final class ChildJvm {
    private ChildJvm() {
    }

    static Process start(Class<?> mainClass, Map<String, String> environment, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().putAll(environment);
        return builder.start();
    }
}
