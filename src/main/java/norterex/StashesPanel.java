package norterex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stashes sidebar pane: lists the repository's stashes, newest first. Stashes made on HEAD's branch are shown
 * bold. Without a parent (the window has no stashes pane) it shows nothing and nothing is selected.
 */
public final class StashesPanel {
    @Nullable
    private final TreeViewPanel<StashItem> list;
    @Nullable
    private RepoModel model;
    // the branch HEAD is on, short name; null when detached or not known
    @Nullable
    private String headBranch;

    public StashesPanel(@Nullable Composite parent, @NotNull AppContext env) {
        if (parent == null) {
            list = null;
            return;
        }
        list = new TreeViewPanel<>(new StashFormat(env.getDateFormatProvider()), parent,
                (stash0, stash1) -> stash0 == stash1
                        || stash0 != null && stash1 != null && stash0.getCommitId().equals(stash1.getCommitId()));
        list.setContentSupplier(() -> "The repository\nhas no stashes.");
    }

    @Nullable
    public Control getControl() {
        return list != null ? list.getControl() : null;
    }

    public void dispose() {
        model = null;
        if (list != null) {
            list.dispose();
        }
    }

    public void addSelectionListener(@NotNull Runnable listener) {
        if (list != null) {
            list.addChangeListener(listener);
        }
    }

    /** Runs on a double click or Enter on a stash. */
    public void setDefaultAction(@NotNull Action2 action) {
        if (list != null) {
            list.applyFilter(action);
        }
    }

    public void setMenu(@NotNull Action menu) {
        if (list != null) {
            list.setModel(menu);
        }
    }

    /** The selected stashes. */
    @NotNull
    public StashSelection getModel() {
        return list != null && !list.getSelection().isEmpty() ? new StashSelection(list.getSelection()) : StashSelection.EMPTY;
    }

    /** Shows the stashes of the model, keeping the selected ones selected. */
    public void setModel(@NotNull RepoModel model) {
        this.model = model;
        refresh();
    }

    /** Takes the branch HEAD is on from the mode state, to mark the stashes made on it. */
    public void setModeState(@NotNull ModeState modeState) {
        BranchTrackingMap branches = modeState.getBranches();
        BranchRef2 head = branches != null ? branches.getHeadRef() : null;
        String branch = head != null && head.isLocalBranch() ? head.getShortName() : null;
        if (Objects.equals(branch, headBranch)) {
            return;
        }
        headBranch = branch;
        if (list != null) {
            list.refresh();
        }
    }

    private void refresh() {
        if (list == null) {
            return;
        }

        UiState uiState = model != null ? model.getUiState() : null;
        List<StashItem> items = new ArrayList<>();
        if (uiState != null) {
            for (Object stash : uiState.getStashes()) {
                items.add((StashItem) stash);
            }
        }
        items.sort(Comparator.comparingInt(StashItem::getIndex));

        Set<StashItem> selection = SelectionKeeper.keepSelection(
                list.getVisibleItems(),
                new HashSet<>(list.getSelection()),
                items,
                (Function<StashItem, Object>) StashItem::getCommitId);
        list.setSelection(items, selection);
    }

    /** A stash row: its name, its message (bold if made on HEAD's branch) and its date. */
    private final class StashFormat extends ColumnRenderer<StashItem> {
        @NotNull
        private final DateFormatProvider dateFormats;

        StashFormat(@NotNull DateFormatProvider dateFormats) {
            super("Stash");
            this.dateFormats = dateFormats;
            setStyle(ColumnStyle.TEXT);
        }

        @Override
        public int compare(@NotNull StashItem stash0, @NotNull StashItem stash1, boolean useNumbers) {
            return Integer.compare(stash0.getIndex(), stash1.getIndex());
        }

        @Override
        protected void describe(@NotNull StashItem stash, @NotNull RichTextSink sink) {
            sink.appendColored(stash.getName() + " ", ColorKey.SECONDARY);
            String message = stash.getMessage().isEmpty() ? CommitLabels.format(stash.getCommitId()) : stash.getMessage();
            if (headBranch != null && headBranch.equals(stash.getBranchName())) {
                sink.appendBold(message);
            } else {
                sink.appendText(message);
            }
            Date date = stash.getDate();
            if (date != null) {
                sink.appendColored(" - " + dateFormats.getDateFormatter().format(date), ColorKey.SECONDARY);
            }
        }
    }
}
