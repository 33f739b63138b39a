package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears the output of a command run for a repository tab, with how far the command has got. */
public interface OutputListener {
    void onOutput(@NotNull String output, int percentComplete);

    void onErrorOutput(@NotNull String output, int percentComplete);
}
