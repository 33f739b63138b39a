package norterex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The linked worktrees of a repository ("worktrees/NAME/gitdir" in the common directory).
 */
public final class Worktrees {
    @NotNull private final RepositoryLayout layout;
    @NotNull private List<Path> workTrees = Collections.emptyList();

    public Worktrees(@NotNull RepositoryLayout layout, @NotNull RepositoryConfig config, @NotNull ObjectDatabase objectDb, @NotNull RefDatabase refDb) {
        this.layout = layout;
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
                        found.add(dotGit.getParent());
                    }
                }
            } catch (IOException e) {
                throw new StorageException(e);
            }
        }
        workTrees = Collections.unmodifiableList(found);
    }
}
