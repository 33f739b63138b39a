package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** Go to HEAD: reveals the repository's HEAD commit in the log graph. */
final class RevealHomeCommitAction extends Action2 {
    @NotNull
    private final Supplier<CommitId> head;
    @NotNull
    private final Consumer<CommitId> reveal;

    RevealHomeCommitAction(@NotNull Supplier<CommitId> head, @NotNull Consumer<CommitId> reveal) {
        this.head = head;
        this.reveal = reveal;
    }

    @Override
    protected boolean isEnabled() {
        return head.get() != null;
    }

    @Override
    protected void execute() {
        final CommitId commit = head.get();
        if (commit != null) {
            reveal.accept(commit);
        }
    }
}
