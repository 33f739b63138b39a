package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The filter of a working-tree files pane: which files it lists (changed and staged ones always, untracked and ignored
 * ones as the settings say) and in which order (its sort and group settings).
 */
public final class WorkingTreeFilter {
    @NotNull
    private final WorkingTreeSettings settings;
    @NotNull
    private final SortGroupSettings sortGroup;

    public WorkingTreeFilter(@NotNull WorkingTreeSettings settings, @NotNull ConfigStore store) {
        this.settings = settings;
        this.sortGroup = SortGroupSettings.forWorkingTree(store);
    }

    public boolean isShown(@NotNull WorkingTreeSettings.Shown kind) {
        return settings.isShown(kind);
    }

    public void setShown(@NotNull WorkingTreeSettings.Shown kind, boolean shown) {
        settings.setShown(kind, shown);
    }

    /** Whether the pane lists the file. */
    public boolean accepts(@NotNull WorkingTreeFile file) {
        if (file.isIgnored()) {
            return settings.isShown(WorkingTreeSettings.Shown.IGNORED);
        }
        if (file.isUntracked()) {
            return settings.isShown(WorkingTreeSettings.Shown.UNTRACKED);
        }
        if (file.isAssumeUnchanged()) {
            return settings.isShown(WorkingTreeSettings.Shown.ASSUME_UNCHANGED);
        }
        if (file.isSkipWorktree()) {
            return settings.isShown(WorkingTreeSettings.Shown.SKIP_WORKTREE);
        }
        if (file.isUnchanged()) {
            return settings.isShown(WorkingTreeSettings.Shown.UNCHANGED);
        }
        return true;
    }

    /** The pane's rows of the files: with working tree and index separated, a partly staged file gives its index row and its work tree row. */
    @NotNull
    public List<WorkingTreeFile> getRows(@NotNull List<WorkingTreeFile> files) {
        if (!settings.isSeparated()) {
            return files;
        }
        final List<WorkingTreeFile> rows = new ArrayList<>();
        for (WorkingTreeFile file : files) {
            if (file.isStaged() && file.isUnstaged()) {
                rows.addAll(file.split());
            } else {
                rows.add(file);
            }
        }
        return rows;
    }

    @NotNull
    public SortGroupSettings getSortGroupSettings() {
        return sortGroup;
    }
}
