package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a changes view compares: the repository, the kind of comparison, the two commits and the selected entry. */
public record ChangeSpec(@NotNull Object root, @NotNull ComparisonSource source, @Nullable CommitId base,
                         @Nullable CommitId commit, @Nullable Object selection) {
}
