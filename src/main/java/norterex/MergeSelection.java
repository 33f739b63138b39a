package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a MergeSelector chose: its name, whether the graph is to reveal the choice, the chosen commits, and whether the
 * choice is complete.
 */
public record MergeSelection(@NotNull String name, boolean reveal, @NotNull List<CommitId> commits, boolean complete) {
}
