package norterex;

import java.util.List;

import com.miratra.norterex.AppContext;
import org.jetbrains.annotations.NotNull;

/**
 * A tab's graph drops of a commit (RowSelectionAdapter's calls) handed to CommitDndHandler: dropped between two rows the commit
 * moves above the lower one, dropped onto a row it is squashed into that row's commit.
 */
final class CommitDropListener implements RowSelectionListener {
    @NotNull
    private final CommitDndHandler handler;

    private CommitDropListener(@NotNull CommitDndHandler handler) {
        this.handler = handler;
    }

    /** Makes the tab's graph a drag source of its commits and a drop target that moves or squashes them. */
    static void install(@NotNull HistoryPanel panel, @NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter) {
        final CommitRebaseActions rebase = new CommitRebaseActions(app, stateProvider, reporter, () -> () -> {
            if (stateProvider.getWindow() instanceof StandardView view && view.historyPanel != null
                && view.historyPanel.getShown() instanceof RepoControls controls && !controls.disposed) {
                controls.refreshSilently();
            }
        });
        final Repository2 repository = new Repository2(panel.commitGraph.getGraphComponent(), stateProvider, rebase);
        panel.commitGraph.installDragAndDrop(new CommitDropListener(new CommitDndHandler(repository)));
    }

    @Override
    public boolean accept(@NotNull List range, @NotNull List related, @NotNull CommitEntry entry, boolean between) {
        final int row = entry.getIdInt();
        return between ? handler.canDrag(range, row) : handler.canDropMoveSquash(range, row, row);
    }

    @Override
    public void onSelectionChanged(@NotNull List range, @NotNull List related, @NotNull CommitEntry entry, boolean between) {
        final int row = entry.getIdInt();
        if (between) {
            handler.moveCommit(range, row);
        } else {
            handler.moveAndSquashCommit(range, row, row);
        }
    }
}
