package norterex;

import org.jetbrains.annotations.NotNull;

/** A commit a new agent conversation is opened on, as the view that offered it shows it. */
public record CommitWithLabels(@NotNull CommitId id) {
}
