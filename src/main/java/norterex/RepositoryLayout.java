package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the parts of a repository live: working tree, admin ($GIT_DIR) and common directory, and the
 * formats its config declares.
 */
public final class RepositoryLayout {
    @Nullable private final Path workTree;
    @Nullable private final Path dotGitPath;
    @NotNull private final Path adminDir;
    @NotNull private final Path commonDir;
    @NotNull private final Path baseDir;
    @NotNull private final CommitLabels idParser;
    @Nullable private final Integer formatVersion;
    @NotNull private final String refFormat;

    @SneakyThrows
    private RepositoryLayout(@Nullable Path workTree, @Nullable Path dotGitPath, @NotNull Path adminDir, @NotNull Path baseDir) {
        this.workTree = workTree;
        this.dotGitPath = dotGitPath;
        this.adminDir = adminDir;
        this.commonDir = readCommonDir(adminDir);
        this.baseDir = baseDir;
        Repository config = Repository.create(commonDir.resolve("config"), FileSystemAccess.create(baseDir, null));
        config.read();
        String version = config.getString("core", null, "repositoryformatversion");
        try {
            this.formatVersion = version != null ? Integer.valueOf(version.trim()) : 0;
        } catch (NumberFormatException e) {
            throw new StorageException("Invalid core.repositoryformatversion \"" + version + "\"");
        }
        String objectFormat = config.getString("extensions", null, "objectformat");
        this.idParser = objectFormat == null ? CommitLabels.SHA1 : CommitLabels.forName(objectFormat);
        String refStorage = config.getString("extensions", null, "refstorage");
        this.refFormat = refStorage != null ? refStorage.toLowerCase(Locale.ROOT) : "files";
    }

    /**
     * The layout of the repository at the given directory: a working tree with a ".git" directory or file,
     * or (if {@code allowBare}) an admin directory itself. Throws a {@link RepositoryException} if there is none.
     */
    @NotNull
    @SneakyThrows
    public static RepositoryLayout discover(@NotNull Path dir, @NotNull Path baseDir, boolean allowBare) {
        Path dotGit = dir.resolve(".git");
        if (Files.exists(dotGit)) {
            return forWorkTree(dir, baseDir);
        }
        if (allowBare && looksLikeAdminDir(dir)) {
            return forAdminDir(dir, null, baseDir);
        }
        throw new RepositoryException("No git repository at " + dir);
    }

    /** The layout of a working tree whose ".git" is a directory or a "gitdir:" file. */
    @NotNull
    @SneakyThrows
    public static RepositoryLayout forWorkTree(@NotNull Path workTree, @NotNull Path baseDir) {
        Path dotGit = workTree.resolve(".git");
        if (Files.isDirectory(dotGit)) {
            return new RepositoryLayout(workTree, dotGit, dotGit, baseDir);
        }
        if (Files.isRegularFile(dotGit)) {
            String content = readFile(dotGit, true);
            if (!content.startsWith("gitdir:")) {
                throw new StorageException("Invalid .git file " + dotGit);
            }
            Path adminDir = workTree.resolve(content.substring("gitdir:".length()).trim()).normalize();
            return new RepositoryLayout(workTree, dotGit, adminDir, baseDir);
        }
        throw new RepositoryException("No .git directory in " + workTree);
    }

    /** The layout for an admin directory; with a ".git" path, its parent is the working tree, else the repository is bare. */
    @NotNull
    @SneakyThrows
    public static RepositoryLayout forAdminDir(@NotNull Path adminDir, @Nullable Path dotGitPath, @NotNull Path baseDir) {
        if (!Files.isDirectory(adminDir)) {
            throw new StorageException("Admin directory " + adminDir + " does not exist");
        }
        return new RepositoryLayout(dotGitPath != null ? dotGitPath.getParent() : null, dotGitPath != null ? dotGitPath : adminDir,
                                    adminDir, baseDir);
    }

    /** The ref storage format ("files" or "reftable"). */
    @NotNull
    public static String getRefFormat(@NotNull RepositoryLayout layout) {
        return layout.refFormat;
    }

    @NotNull
    public static String readFile(@NotNull Path file, boolean trim) throws StorageException {
        try {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            return trim ? content.trim() : content;
        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

    /** The common directory of an admin directory (differs for linked worktrees). */
    @NotNull
    @SneakyThrows
    static Path readCommonDir(@NotNull Path adminDir) {
        Path file = adminDir.resolve("commondir");
        return Files.isRegularFile(file) ? adminDir.resolve(readFile(file, true)).normalize() : adminDir;
    }

    private static boolean looksLikeAdminDir(@NotNull Path dir) {
        return Files.isRegularFile(dir.resolve("HEAD"))
               && Files.isDirectory(readCommonDir(dir).resolve("objects"))
               && Files.isDirectory(readCommonDir(dir).resolve("refs"));
    }

    @Nullable
    public Path getWorkTree() {
        return workTree;
    }

    @NotNull
    public Path getAdminDir() {
        return adminDir;
    }

    /** The ".git" directory or file of the working tree; the admin directory of a bare repository. */
    @Nullable
    public Path getDotGitPath() {
        return dotGitPath;
    }

    @NotNull
    public Path getCommonDir() {
        return commonDir;
    }

    @NotNull
    public Path getBaseDir() {
        return baseDir;
    }

    public boolean isValid() {
        return looksLikeAdminDir(adminDir);
    }

    @NotNull
    public CommitLabels getIdParser() {
        return idParser;
    }

    @Nullable
    public Integer getFormatVersion() {
        return formatVersion;
    }
}
