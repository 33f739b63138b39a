/*
 * Holds the file scope setting, persisted in the config store, and applies it to a commit's files.
 * State 0 hides unchanged files and removed files that have an origin; state 1 shows everything. A
 * state change is saved and then reported through the onChange callback. With a search predicate,
 * every matching file is shown, and those the scope would hide are returned as a separate set.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphFileFilter {
    private final ConfigStore store;
    private final Runnable onChange;
    private int state;

    public GraphFileFilter(ConfigStore store, Runnable onChange) {
        this.store = store;
        this.onChange = onChange;
        // A stored value out of range is clamped, so the state is always 0 or 1.
        state = clampState(store.getInt("std.graphFiles.state", 0));
    }

    @NotNull
    public ChangeBatch filter(@NotNull List<CommitFile> files, @Nullable Predicate<FileEntry> matcher) {
        Predicate<CommitFile> filter = createPredicate();
        return matcher == null
            ? filterFiles(files, filter)
            : partitionFiles(files, matcher, filter);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Example: 5 is clamped to 1; if the state is already 1, nothing is saved and onChange
        // doesn't run.
        int newState = clampState(state);
        if (newState == this.state) {
            return;
        }
        this.state = newState;
        store.setInt("std.graphFiles.state", newState);
        onChange.run();
    }

    public boolean isEnabled() {
        return state != 0;
    }

    // State 0 shows changed files only, state 1 shows all files.
    @NotNull
    private Predicate<CommitFile> createPredicate() {
        // Because the state is clamped to 0 or 1, strict and enabled always hold the same value;
        // at state 1 the predicate accepts every file.
        boolean strict = state == 1;
        boolean enabled = isEnabled();

        Predicate<CommitFile> pred = f -> {
            FileStatus status = f.getStatus();

            if (!strict && hasOrigin(f)) {
                return false;
            }

            if (status == FileStatus.UNCHANGED && !enabled) {
                return false;
            }

            return true;
        };

        return pred;
    }

    private boolean hasOrigin(CommitFile file) {
        // Only removed files can count here; the check expects a removed file's origin to have the
        // file's own path.
        if (file.getStatus() != FileStatus.REMOVED) {
            return false;
        }

        FileOrigin origin = file.getOrigin();
        Check.assertTrue(origin == null || file.getPath().equals(origin.getPath()));

        return origin != null;
    }

    private int clampState(int state) {
        return Math.clamp(state, 0, 1);
    }

    @NotNull
    private static ChangeBatch filterFiles(@NotNull List<CommitFile> files, @NotNull Predicate<CommitFile> pred) {
        List<CommitFile> filteredFiles = new ArrayList<>(files.size());

        for (CommitFile file : files) {
            if (pred.test(file)) {
                filteredFiles.add(file);
            }
        }

        return new ChangeBatch(filteredFiles, Collections.emptySet());
    }

    @NotNull
    private static ChangeBatch partitionFiles(@NotNull List<CommitFile> files, @NotNull Predicate<FileEntry> matcher,
        @NotNull Predicate<CommitFile> pred
    ) {
        List<CommitFile> filteredFiles = new ArrayList<>(files.size());
        Set<CommitFile> additionalFiles = new HashSet<>(files.size());

        for (CommitFile file : files) {
            if (matcher.test(file)) {
                filteredFiles.add(file);

                boolean isExtraFile = !pred.test(file);
                if (isExtraFile) {
                    additionalFiles.add(file);
                }
            }
        }

        return new ChangeBatch(filteredFiles, additionalFiles);
    }
}
