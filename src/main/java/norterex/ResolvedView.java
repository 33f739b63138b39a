package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The history pane's selected commits as built against the graph (TreeBuilder), in the repository they belong to. */
record ResolvedView(@NotNull List<CommitEntry> commits, @Nullable Object filter, @NotNull ConversationRef repo) {
    @NotNull
    static ResolvedView create(@NotNull List<CommitEntry> commits, @Nullable Object filter, @NotNull ConversationRef repo) {
        return new ResolvedView(commits, filter, repo);
    }
}
