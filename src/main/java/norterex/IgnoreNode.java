package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The ignored folders of a working tree below the roots added to it, as git lists them when they are added (the file
 * monitor makes a new node when a .gitignore or info/exclude changes).
 */
public final class IgnoreNode {
    @NotNull
    private final Path workTree;
    @NotNull
    private final Path gitDir;
    @NotNull
    private final IgnoreConfig config;
    @NotNull
    private final Environment environment;
    private final Set<RelativePath> ignoredFolders = new HashSet<>();

    private IgnoreNode(@NotNull Path workTree, @NotNull Path gitDir, @NotNull IgnoreConfig config, @NotNull Environment environment) {
        this.workTree = workTree;
        this.gitDir = gitDir;
        this.config = config;
        this.environment = environment;
    }

    @NotNull
    public static IgnoreNode create(@NotNull Path workTree, @NotNull Path gitDir, @NotNull IgnoreConfig config, @NotNull Environment environment) throws IOException {
        if (!Files.isDirectory(workTree)) {
            throw new IOException(workTree + " is not a folder.");
        }
        return new IgnoreNode(workTree, gitDir, config, environment);
    }

    /** Reads the ignored folders below the given folder: all of them when recursive, else its direct subfolders only. */
    public void addRoot(@NotNull RelativePath root, boolean recursive) throws IOException {
        final List<String> command = new ArrayList<>(List.of(config.getGitExecutable().toString(), "--git-dir=" + gitDir, "--work-tree=" + workTree,
                "ls-files", "-z", "--others", "--ignored", "--exclude-standard", "--directory"));
        if (!root.isRoot()) {
            command.add("--");
            command.add(root.getPath());
        }
        final ProcessBuilder builder = new ProcessBuilder(command).directory(workTree.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().clear();
        builder.environment().putAll(environment.getVariables());
        final Process process = builder.start();
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("git ls-files failed in " + workTree + " (exit code " + process.exitValue() + ").");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while listing the ignored folders of " + workTree + ".");
        }
        for (String entry : output.split("\0")) {
            // folders end with '/': ignored files don't matter to a folder
            if (!entry.endsWith("/")) {
                continue;
            }
            final RelativePath folder = RelativePath.of(entry);
            final RelativePath below = folder.relativize(root);
            if (below != null && (recursive || below.getParent() == null || below.getParent().isRoot())) {
                ignoredFolders.add(folder);
            }
        }
    }

    /** Whether the folder (or file) is ignored: it or a folder above it is. */
    public boolean isIgnored(@NotNull RelativePath path, boolean directory) throws IOException {
        for (RelativePath current = path; current != null && !current.isRoot(); current = current.getParent()) {
            if (ignoredFolders.contains(current)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the folder itself is listed as ignored (the folders above it are not asked). */
    public boolean isIgnoredItself(@NotNull RelativePath path, boolean directory) throws IOException {
        return ignoredFolders.contains(path);
    }
}
