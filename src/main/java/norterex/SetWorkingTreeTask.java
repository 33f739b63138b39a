/*
 * Background task that overwrites chosen working-tree files with their content from a target
 * commit, deletes other files, and can then stage the result. Before touching disk, execute checks
 * every path against an index diff and aborts with RepositoryException if a path is a submodule or
 * has local changes. Written files are always recorded as changed, but deleted files only when
 * deletion succeeds; only that list is staged. Each written file fires a tree change event, and
 * one full refresh follows the whole batch.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SetWorkingTreeTask extends AbstractTask {

    private final CommitId target;
    private final List<RelativePath> files;
    private final List<RelativePath> removedFiles;
    private final boolean stage;

    public SetWorkingTreeTask(ConversationRef conversation, CommitId target, List<RelativePath> files, List<RelativePath> removedFiles, boolean stage) {
        super(conversation);
        this.target = target;
        this.files = files;
        this.removedFiles = removedFiles;
        this.stage = stage;
    }

    @Override
    @Nullable
    protected EdtTask execute(@NotNull TreeKey key, @NotNull Repository7 repo, @NotNull Reporter reporter, @NotNull ProgressMonitor monitor, @NotNull Action3 action, @NotNull CancelToken cancel) throws RepositoryException {
        log.debug("Set working tree for " + files + " of " + key + " to " + target + " (stage=" + stage + ").");

        // The check runs before any write, so a rejected path leaves the working tree untouched;
        // both path lists are checked together as one set.
        checkReplaceable(Joiner.join(files, removedFiles), repo, stage);

        ObjectReader reader = key.getReader();
        // Sized for the case where every path changes.
        List<RelativePath> changedPaths = new ArrayList<>(files.size() + removedFiles.size());
        for (RelativePath path : files) {
            Translator translator = new Translator(target, path);
            Path systemPath = reader.pathOf(path);
            TreeWriter.write(systemPath, translator, repo);
            changedPaths.add(path);
            RefreshController.fireChange(systemPath, WatchScope.TREE);
        }
        for (RelativePath path : removedFiles) {
            Path systemPath = reader.pathOf(path);
            // A missing file is reported but not counted as changed, so it is never staged.
            if (Files.exists(systemPath)) {
                try {
                    Files.deleteIfExists(systemPath);
                    changedPaths.add(path);
                } catch (IOException e) {
                    reporter.report("Could not delete file " + path.getPath());
                    log.warn("Could not delete " + systemPath, e);
                    continue;
                }
            } else {

                reporter.report("File does not exist, hence can't be deleted: " + path.getPath());
            }

        }

        // Staging is skipped when nothing changed, for example when files is empty and every
        // removal failed or had no file.
        if (stage && changedPaths.size() > 0) {
            repo.getWorkTree().updateIndex(changedPaths, true, true, reporter.getMonitor(), action);
        }

        // The refresh runs whether or not staging happened.
        RefreshController.refreshAll();
        return null;
    }


    /**
     * Builds an index diff restricted to the given paths and throws on the first path that is a
     * submodule, that has an index status other than UNCHANGED when index is true, or whose
     * working-tree status is neither CLEAN nor IGNORED.
     */
    private static void checkReplaceable(@NotNull Set<RelativePath> paths, @NotNull Repository7 repo, boolean index) throws RepositoryException {
        IndexDiff diff = IndexDiff.of(IndexDiffBuilder.build(TreeUtils.toPaths(paths), repo.getRepositoryIndex()),
                new HashSet<>(paths));
        for (RelativePath relativePath : diff.getEntries()) {
            Submodule submodule = diff.getSubmodule(relativePath);
            if (submodule != null) {
                throw new RepositoryException("Submodule '" + relativePath.getPath() + "' can't be replaced by a file.");
            }

            DiffEntry status = diff.get(relativePath);
            // A path with no diff entry has nothing to compare and passes.
            if (status == null) {
                continue;
            }

            IndexState indexState = status.getIndex();
            // A missing index state gives a null status, which counts as modified when index
            // checks are on.
            IndexStatus indexStatus = indexState != null ? indexState.getStatus() : null;
            if (index && indexStatus != IndexStatus.UNCHANGED) {
                throw new RepositoryException("File '" + relativePath.getPath() + "' is modified in the Index.");
            }

            WorkStatus workStatus = status.getWorkTree().getStatus();
            // IGNORED is accepted, so ignored files may be overwritten.
            if (workStatus != WorkStatus.CLEAN && workStatus != WorkStatus.IGNORED) {
                throw new RepositoryException("File '" + relativePath.getPath() + "' is modified in the working tree.");
            }
        }
    }


}
