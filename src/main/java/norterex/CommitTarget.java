package norterex;

import org.jetbrains.annotations.NotNull;

/** The commit a new branch points to. */
public record CommitTarget(@NotNull CommitId commit) {
}
