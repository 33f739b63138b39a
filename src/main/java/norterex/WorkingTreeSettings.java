package norterex;

import org.jetbrains.annotations.NotNull;

/** Which files the working-tree files panes list besides the changed ones; the same for all windows, kept in the config store. */
public final class WorkingTreeSettings {
    /** The kinds of files that can be shown or hidden. */
    public enum Shown {
        UNTRACKED("Untracked Files", "std.wtFiles.showUntracked", true),
        IGNORED("Ignored Files", "std.wtFiles.showIgnored", false),
        UNCHANGED("Unchanged Files", "std.wtFiles.showUnchanged", false),
        ASSUME_UNCHANGED("Assume-Unchanged Files", "std.wtFiles.showAssumeUnchanged", false),
        SKIP_WORKTREE("Skip-Worktree Files", "std.wtFiles.showSkipWorktree", false);

        @NotNull
        private final String title;
        @NotNull
        private final String key;
        private final boolean def;

        Shown(@NotNull String title, @NotNull String key, boolean def) {
            this.title = title;
            this.key = key;
            this.def = def;
        }

        @NotNull
        public String getTitle() {
            return title;
        }

        /** Whether the files of the kind are listed only by a scan that looks for them (all kinds but the untracked files). */
        public boolean isScanned() {
            return this != UNTRACKED;
        }
    }

    @NotNull
    private final ConfigStore store;

    public WorkingTreeSettings(@NotNull ConfigStore store) {
        this.store = store;
    }

    public boolean isShown(@NotNull Shown kind) {
        return store.getBoolean(kind.key, kind.def);
    }

    public void setShown(@NotNull Shown kind, boolean shown) {
        store.setBoolean(kind.key, shown);
    }

    /** Whether a file with staged and unstaged changes is listed twice: its index change and its work tree change. */
    public boolean isSeparated() {
        return store.getBoolean("std.wtFiles.separateWtAndIndex", false);
    }

    public void setSeparated(boolean separated) {
        store.setBoolean("std.wtFiles.separateWtAndIndex", separated);
    }
}
