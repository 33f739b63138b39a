package norterex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Back: reveals the commit that was selected in the log graph before, going back one commit each time. */
final class RevealPrevCommitAction extends Action2 {
    // the commits selected before, the latest first
    @NotNull
    private final Deque<CommitId> previous;
    @NotNull
    private final Consumer<CommitId> reveal;
    // the commit that Back is revealing, until its selection arrives
    @Nullable
    private CommitId revealed;

    RevealPrevCommitAction(@NotNull Deque<CommitId> previous, @NotNull Consumer<CommitId> reveal) {
        this.previous = previous;
        this.reveal = reveal;
    }

    /**
     * The log view's item (LogGraphView): the commits come from the controller's table, each single selection being remembered
     * when the table's selected rows change, and are revealed through the view's revealer. (The view's action set is not needed.)
     */
    RevealPrevCommitAction(@NotNull NodeRevealer revealer, @Nullable MenuContext actions, @NotNull CommitGraphController controller) {
        this(new ArrayDeque<>(), commit -> revealer.reveal(new RevealRequest(commit)));
        final CommitId[] selected = new CommitId[1];
        controller.getView().getViewModel().addRowSelectionListener(() -> {
            final List items = controller.getView().getSelectedItems();
            final CommitId id = items.size() == 1 ? ((CommitEntry) items.getFirst()).getCommitId() : null;
            if (id != null && !id.equals(selected[0])) {
                if (selected[0] != null && !id.equals(previous.peek()) && !id.equals(revealed)) {
                    previous.push(selected[0]);
                }
                revealed = null;
                selected[0] = id;
                refresh();
            }
        });
    }

    @Override
    protected boolean isEnabled() {
        return !previous.isEmpty();
    }

    @Override
    protected void execute() {
        final CommitId commit = previous.pop();
        revealed = commit;
        reveal.accept(commit);
    }
}
