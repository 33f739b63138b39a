package norterex;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/** What a cell renderer writes a row's text with: the writer of a commit's message beyond its title. */
record PaintContext(@NotNull BiConsumer<CommitEntry, DataWriter> message) {
}
