/*
 * Keeps the parts of a launch fixed at construction and hands them out through getters; command
 * and environment are copied into unmodifiable collections, so later changes to the caller's list
 * or map do not reach it.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A prepared Agent process: its command line, working directory, standard input, prompt and extra environment. */
public final class LaunchResult {
    private final @NotNull List<String> command;
    private final @Nullable Path directory;
    private final @NotNull String stdin;
    private final @NotNull String name;
    private final @NotNull Map<String, String> environment;

    public LaunchResult(@NotNull List<String> command, @Nullable Path directory, @NotNull String stdin, @NotNull String name,
                        @NotNull Map<String, String> environment) {
        // List.copyOf throws on a null element, so a command with a null argument fails here
        // rather than at launch.
        this.command = List.copyOf(command);
        this.directory = directory;
        this.stdin = stdin;
        this.name = name;
        // Map.copyOf likewise throws on a null key or value, and its copy has no set iteration
        // order.
        this.environment = Map.copyOf(environment);
    }

    public @NotNull List<String> getCommand() {
        return command;
    }

    public @Nullable Path getDirectory() {
        return directory;
    }

    public @NotNull String getStdin() {
        return stdin;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull Map<String, String> getEnvironment() {
        return environment;
    }
}
