/*
 * Reads the linked work trees that git registers in the "worktrees" folder of the common
 * directory, where each subfolder holds that work tree's HEAD and gitdir files. getBranches
 * rescans the HEAD files on every call, while sync rebuilds the stored list of work-tree folders
 * from the gitdir files. Both turn a failed directory read into a StorageException, and a missing
 * worktrees folder gives an empty result.
 */
package norterex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The linked worktrees of a repository ("worktrees/NAME/gitdir" in the common directory).
 */
public final class Worktrees {
    @NotNull private final RepositoryLayout layout;
    /**
     * Empty until sync runs; sync then replaces it with a new unmodifiable list instead of
     * changing this one.
     */
    @NotNull private List<Path> workTrees = Collections.emptyList();

    public Worktrees(@NotNull RepositoryLayout layout, @NotNull RepositoryConfig config, @NotNull ObjectDatabase objectDb, @NotNull RefDatabase refDb) {
        this.layout = layout;
    }

    private Worktrees(@NotNull RepositoryLayout layout) {
        this.layout = layout;
    }

    /** The linked worktrees of the repository. */
    @NotNull
    public static Worktrees of(@NotNull Config2 config) throws RepositoryException {
        return new Worktrees(config.getRepository().getAdminLayout());
    }

    /** The branches checked out in the linked worktrees (their HEAD files). */
    @NotNull
    public Set<BranchRef2> getBranches() throws StorageException {
        Path dir = layout.getCommonDir().resolve("worktrees");
        Set<BranchRef2> branches = new HashSet<>();
        // A repository with no linked work trees has no worktrees folder, so the result is an
        // empty set rather than an error.
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> admins = Files.newDirectoryStream(dir)) {
                for (Path admin : admins) {
                    Path head = admin.resolve("HEAD");
                    if (Files.isRegularFile(head)) {
                        String content = RepositoryLayout.readFile(head, true);
                        // Only a symbolic HEAD names a branch; a detached HEAD holding a commit id
                        // is skipped. substring(5) drops the "ref: " prefix, e.g. "ref:
                        // refs/heads/main" gives "refs/heads/main".
                        if (content.startsWith("ref: ")) {
                            branches.add(BranchRef2.of(content.substring(5)));
                        }
                    }
                }
            } catch (IOException e) {
                // A failure partway through the scan discards the branches already read.
                throw new StorageException(e);
            }
        }
        return branches;
    }

    /** Rereads the list of linked worktrees. */
    public void sync() throws StorageException {
        Path dir = layout.getCommonDir().resolve("worktrees");
        List<Path> found = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> admins = Files.newDirectoryStream(dir)) {
                for (Path admin : admins) {
                    Path gitdirFile = admin.resolve("gitdir");
                    if (Files.isRegularFile(gitdirFile)) {
                        // "gitdir" names the ".git" file in the linked working tree
                        Path dotGit = Path.of(RepositoryLayout.readFile(gitdirFile, true));
                        // The work tree is the folder that holds that ".git" file, e.g.
                        // "/w/feature/.git" gives "/w/feature".
                        found.add(dotGit.getParent());
                    }
                }
            } catch (IOException e) {
                throw new StorageException(e);
            }
        }
        // Assigned only after the whole scan succeeds, so a StorageException leaves the previous
        // list in place.
        workTrees = Collections.unmodifiableList(found);
    }
}
