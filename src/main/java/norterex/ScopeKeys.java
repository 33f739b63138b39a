package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The key a workflow scope is known by across graph refreshes, which make new scope objects: its note, commit and tag. */
final class ScopeKeys {
    private ScopeKeys() {
    }

    @NotNull
    static Object of(@NotNull WorkflowScope scope) {
        return new Key(scope.getNote(), scope.getCommit(), scope.getTag());
    }

    private record Key(@NotNull NoteDefinition note, @NotNull CommitId commit, @Nullable BranchRef2 tag) {
    }
}
