package norterex;

import org.jetbrains.annotations.NotNull;

/** How an output item sums up its calls: the item kind, its title, a one-line summary and the raw command. */
record CallSummary(@NotNull TranscriptEntryKind kind, @NotNull String title, @NotNull String summary, @NotNull String raw) {
}
