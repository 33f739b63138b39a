package norterex;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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

    /**
     * The log view's item (LogGraphView): the controller's request for the head commit, revealed through the view's revealer;
     * a filter that hides it is reset first. (The view's action set is not needed.)
     */
    RevealHomeCommitAction(@NotNull NodeRevealer revealer, @Nullable MenuContext actions, @NotNull CommitGraphController controller,
                           @Nullable FilterPanel filterPanel) {
        this(() -> {
            final LogCache cache = controller.getNodeCache();
            return cache != null ? cache.getLog().getHeadRef() : null;
        }, commit -> {
            if (filterPanel != null && filterPanel.getText() != null) {
                filterPanel.reset(true);
            }
            final RevealRequest request = controller.makeRevealRequest(RevealMode.SET, false);
            if (request != null) {
                revealer.reveal(request);
            }
        });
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
