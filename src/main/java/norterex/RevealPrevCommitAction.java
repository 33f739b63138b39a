package norterex;

import java.util.Deque;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/** Back: reveals the commit that was selected in the log graph before, going back one commit each time. */
final class RevealPrevCommitAction extends Action2 {
    // the commits selected before, the latest first
    @NotNull
    private final Deque<CommitId> previous;
    @NotNull
    private final Consumer<CommitId> reveal;

    RevealPrevCommitAction(@NotNull Deque<CommitId> previous, @NotNull Consumer<CommitId> reveal) {
        this.previous = previous;
        this.reveal = reveal;
    }

    @Override
    protected boolean isEnabled() {
        return !previous.isEmpty();
    }

    @Override
    protected void execute() {
        reveal.accept(previous.pop());
    }
}
