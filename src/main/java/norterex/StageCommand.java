/*
 * Stages chosen workspace paths with git add and git rm. stage gathers the ancestor directories of
 * the paths, walks the workspace with StageFileVisitor, and passes it sets that it fills. It then
 * rechecks the still-missing paths against the disk, honouring core.ignorecase. Missing paths are
 * classified into full removals and index-only removals, and up to three commands run, each with
 * an equal share of the progress callback. addAll stages everything under the root at once.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StageCommand extends GitCommand {
    @NotNull
    private final Config2 repository;

    public StageCommand(@NotNull GitContext ctx, @NotNull Config2 repository, @NotNull CommandContext cmd) {
        super(ctx, cmd);
        this.repository = repository;
    }

    /**
     * --all also stages new untracked files; --update touches only files already tracked. Both
     * apply to "." after the "--" separator.
     */
    public void addAll(boolean all, @NotNull CommandOutput listener) throws RepositoryException {
        final CommandLine2 cmdLine = new CommandLine2("add");
        if (all) {
            cmdLine.add("--all");
        } else {
            cmdLine.add("--update");
        }
        cmdLine.add("--");
        cmdLine.add(".");
        run(cmdLine, listener);
    }

    public void stage(List<RelativePath> allPaths, boolean forceAdd, boolean includeRemovals, @NotNull CommandOutput listener, Action3 callback) throws RepositoryException {
        final ObjectReader o = getObjectReader();
        final Set<RelativePath> rootsOfFilesToProcess = new HashSet<>();
        {
            // Adds every ancestor of each path. Climbing stops at the first ancestor already
            // present, since its own ancestors are already in the set. With a/b/c and a/b/d, the
            // first adds a/b and a; the second stops at a/b.
            for (RelativePath p1 : allPaths) {
                RelativePath p = p1.getParent();
                while (p != null) {
                    if (!rootsOfFilesToProcess.add(p)) {
                        break;
                    }
                    p = p.getParent();
                }
            }
        }

        final Path workspace;
        try {
            // The real path is used as the walk root and as the base for all later resolution.
            workspace = FilePaths.toRealPath(o.getPath());
        } catch (IOException e) {
            throw new RepositoryException(e);
        }

        // Phase 1: Scan all paths in the workspace:

        LOG.debug("Files to process: " + Joiner.sortedList(allPaths, PathComparator.INSTANCE));
        // notPresent and absent both start as every requested path; after the walk, absent is
        // treated as the paths the scan did not find.
        final Set<RelativePath> notPresent = new HashSet<>(allPaths);
        final Set<RelativePath> absent = new HashSet<>(allPaths);
        final Set<RelativePath> toAdd = new HashSet<>();
        final Set<RelativePath> presentOnDisk = new HashSet<>();

        try {
            Files.walkFileTree(workspace, new StageFileVisitor(this, workspace, rootsOfFilesToProcess, listener, notPresent, toAdd, presentOnDisk, absent));
        } catch (IOException e) {
            throw new RepositoryException(e);
        }

        // Phase 2: A path not found by the scan that still exists on disk is no longer treated as absent;
        // if the repository ignores case, it is added as well.
        final boolean ignoreCase = repository.getConfig().getBoolean("core", null, "ignorecase", false);
        if (absent.size() > 0) {
            // Iterates over a copy because absent is modified inside the loop.
            final List<RelativePath> check = new ArrayList<>(absent);
            for (RelativePath absentPath : check) {
                try {
                    if (FilePaths.existsChecked(FilePaths.resolvePath(workspace, absentPath.getPath()))) {
                        if (ignoreCase) {
                            toAdd.add(absentPath);
                        }
                        absent.remove(absentPath);
                    }
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
        }

        if (toAdd.size() > 0) {
            LOG.debug("Files to add: " + Joiner.sortedList(toAdd, PathComparator.INSTANCE));
        }
        if (absent.size() > 0) {
            LOG.debug("Missing files: " + Joiner.sortedList(absent, PathComparator.INSTANCE));
        }

        // Phase 3: Absent paths that exist again are an error; the others are split into
        // files to remove and paths below something present on disk (removed from the index only).

        final Set<RelativePath> toRemove = new HashSet<>();
        final Set<RelativePath> symlinks = new HashSet<>();

        // Without includeRemovals, missing paths are neither removed nor reported.
        if (includeRemovals) {
            for (RelativePath i : absent) {
                try {
                    // A missing path that exists again is an error. On case-sensitive setups this
                    // holds only when its on-disk casing equals the requested path.
                    if (FilePaths.existsChecked(workspace.resolve(i.getPath())) && (ignoreCase || Objects.equals(i, findWithCase(workspace, i)))) {
                        throw new RepositoryException("Missing file '" + i.getPath() + "' is present again.",
                                "You have invoked a Stage on at least one missing file, which is now present again in the working tree. " +
                                        "Usually, this indicates concurrent file system changes while the Stage operation was in progress. If this is " +
                                        "not the case and you can reliably reproduce this problem, please let us know.");
                    }
                    // Decides between git rm and git rm --cached for this missing path.
                    classifyPath(i, presentOnDisk, toAdd, toRemove, symlinks);
                } catch (IOException e) {
                    throw new RepositoryException(e);
                }
            }
            if (toRemove.size() > 0) {
                LOG.debug("Files to remove: " + Joiner.sortedList(toRemove, PathComparator.INSTANCE));
            }
            if (symlinks.size() > 0) {
                LOG.debug("Symlinks to remove: " + Joiner.sortedList(symlinks, PathComparator.INSTANCE));
            }
        }

        // Phase 4: Perform the actual git-add, git-rm, and git-rm of symlinks

        int steps = 0;
        if (toAdd.size() > 0) {
            steps++;
        }
        if (toRemove.size() > 0) {
            steps++;
        }
        if (symlinks.size() > 0) {
            steps++;
        }

        int stepNo = 0;
        if (toAdd.size() > 0) {
            final CommandLine2 cmdLine = new CommandLine2("add");
            if (forceAdd) {
                cmdLine.add("--force");
            }
            runOnPaths(cmdLine, Joiner.sortedList(toAdd, PathComparator.INSTANCE), listener, ProgressSplitter.split(callback, stepNo++, steps));
        }

        if (toRemove.size() > 0) {
            runOnPaths(new CommandLine2("rm"), Joiner.sortedList(toRemove, PathComparator.INSTANCE), listener, ProgressSplitter.split(callback, stepNo++, steps));
        }

        if (symlinks.size() > 0) {
            // stepNo is not incremented, since this is always the last command.
            runOnPaths(CommandLine2.of("rm", new String[]{"--cached"}), Joiner.sortedList(symlinks, PathComparator.INSTANCE), listener, ProgressSplitter.split(callback, stepNo, steps));
        }
    }

    /**
     * Puts the path into symlinks if the path or one of its parents was found on disk, otherwise into toRemove.
     * Nothing is done if such a path is already going to be added.
     */
    private static void classifyPath(RelativePath path, Set<RelativePath> presentOnDisk, Set<RelativePath> toAdd, Set<RelativePath> toRemove, Set<RelativePath> symlinks) {
        boolean isSymlink = false;

        {
            RelativePath pathI = path;
            // Checks the path itself, then each ancestor. If a part found on disk is also queued
            // for adding, the path is skipped entirely.
            while (true) {
                if (presentOnDisk.contains(pathI)) {
                    isSymlink = true;
                    if (toAdd.contains(pathI)) {
                        return;
                    }
                }
                pathI = pathI.getParent();
                if (pathI == null) {
                    break;
                }
            }
        }

        // Symlink paths are removed from the index only; toRemove entries get a plain git rm.
        if (isSymlink) {
            symlinks.add(path);
        } else {
            toRemove.add(path);
        }
    }

    /**
     * Relativizes the on-disk casing of the path. When that fails, it warns and returns the path
     * unchanged, which makes the caller's equality check succeed.
     */
    private static RelativePath findWithCase(@NotNull Path workspace, @NotNull RelativePath path) {
        RelativePath r = PathRelations.getRelativePath(workspace, CanonicalPaths.getCasedPath(workspace.resolve(path.getPath()), workspace));
        if (r != null) {
            return r;
        }

        LOG.warn("Could not scan path with correct case: " + path + ", root=" + workspace);
        return path;
    }

}
