package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a clone pane shows: its text, whether the clone runs, and the failure if it failed. */
record TaskModel(@NotNull String text, boolean running, @Nullable String failure) {
}
