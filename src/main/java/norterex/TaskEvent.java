package norterex;

import org.jetbrains.annotations.NotNull;

/** News of a tab's running clone: a progress line (as git writes it) to show in the clone pane. */
record TaskEvent(@NotNull String text) {
}
