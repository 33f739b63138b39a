package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds a repository and reads its config from a folder, without opening it in the program. */
public final class CgRepository {
    /** The admin folder of a working tree, relative to it. */
    public static final RelativePath ADMIN = RelativePath.of(".git");

    private CgRepository() {
    }

    /** The working tree the folder lies in: the nearest folder upwards (the folder itself first) that has a ".git"; null if none. */
    @Nullable
    public static Path findWorkingTree(@NotNull Path dir, @NotNull GitContexts context) {
        for (Path candidate = dir.toAbsolutePath().normalize(); candidate != null; candidate = candidate.getParent()) {
            if (Files.exists(candidate.resolve(".git"))) {
                return candidate;
            }
        }
        return null;
    }

    /** The config of the repository with the given working tree, over the user's global config. */
    @NotNull
    public static Repository openWorkingConfig(@NotNull Path workTree, @NotNull GitContexts context) throws GitException {
        try {
            final FileSystemAccess fileSystem = context.getFileSystem();
            return Repository.openForAdminDir(RepositoryLayout.forWorkTree(workTree, fileSystem.getBaseDir()).getAdminDir(), fileSystem);
        } catch (Exception e) {
            throw new GitException(workTree + ": " + e.getMessage(), e);
        }
    }
}
