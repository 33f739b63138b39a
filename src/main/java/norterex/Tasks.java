package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Work run when the program ends.
 */
public final class Tasks {
    private Tasks() {
    }

    public static void addShutdownHook(@NotNull String name, @NotNull Runnable task) {
        Runtime.getRuntime().addShutdownHook(new Thread(task, name));
    }

    /** Ends the program at once (after an internal error), running the shutdown hooks. */
    public static void shutdown() {
        Runtime.getRuntime().exit(1);
    }
}
