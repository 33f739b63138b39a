package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to reveal commits in the log window's graph, handed to its RevealProvider; the revealer sets the context the
 * reveal runs in when it starts.
 */
public final class RevealRequest {
    @NotNull
    private final CommitId commit;
    @Nullable
    private RevealContext context;

    public RevealRequest(@NotNull CommitId commit) {
        this.commit = commit;
    }

    /** The commits to show and select. */
    @NotNull
    public Set<CommitId> getCommitIds() {
        return Set.of(commit);
    }

    public void setContext(@NotNull RevealContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "reveal " + commit + (context != null ? " in " + context : "");
    }
}
