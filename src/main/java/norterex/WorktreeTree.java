package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The work trees of one repository: its main work tree and the linked ones git has registered. */
final class WorktreeTree {
    @NotNull
    private final Path root;
    @NotNull
    private final Set<Path> dependents;

    private WorktreeTree(@NotNull Path root, @NotNull Set<Path> dependents) {
        this.root = root;
        this.dependents = dependents;
    }

    @NotNull
    static WorktreeTree of(@NotNull ConversationRef ref) {
        WorktreeState state = WorktreeState.read(ref.getRepoDir(), ref.getPath());
        return new WorktreeTree(state.getMainDir(), Set.copyOf(state.getRegisteredWorktrees()));
    }

    /** What a work tree has checked out: its branch, or HEAD when it is detached. */
    @NotNull
    static String labelOf(@NotNull ConversationRef ref) {
        BranchRef2 branch = ref.getBranch();
        return branch != null ? branch.getName() : "HEAD";
    }

    @NotNull
    Path getRoot() {
        return root;
    }

    @NotNull
    Set<Path> getDependents() {
        return dependents;
    }

    /** The main work tree and the linked ones. */
    @NotNull
    Set<Path> getPaths() {
        Set<Path> paths = new HashSet<>(dependents);
        paths.add(root);
        return paths;
    }

    /** A work tree git still registers whose directory is gone: there is nothing to refresh. */
    boolean isExcluded(@NotNull Path path) {
        return !Files.isDirectory(path);
    }
}
