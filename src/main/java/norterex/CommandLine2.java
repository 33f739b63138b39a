/*
 * Builds a git command's argument list. The command name is always first, and later arguments are
 * appended in call order by add or of.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** A git command: its name and the arguments that follow it. */
public final class CommandLine2 {
    /**
     * The name is at index 0. getArguments returns this mutable list itself, so a caller's changes
     * show up here.
     */
    private final List<String> arguments = new ArrayList<>();

    public CommandLine2(@NotNull String name) {
        arguments.add(name);
    }

    @NotNull
    public static CommandLine2 of(@NotNull String name, @NotNull String[] arguments) {
        CommandLine2 commandLine = new CommandLine2(name);
        // List.of throws NullPointerException if any argument is null.
        commandLine.arguments.addAll(List.of(arguments));
        return commandLine;
    }

    public void add(@NotNull String argument) {
        arguments.add(argument);
    }

    @NotNull
    List<String> getArguments() {
        return arguments;
    }
}
