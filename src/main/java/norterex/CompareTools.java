package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The compare tools of Preferences > Compare Tools ("general.compareTools.list", "pattern=command" lines): the command
 * set for a file name, started on the two files (${left}, ${right}); and a file's content at a commit written out.
 */
final class CompareTools {
    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final Path git;

    CompareTools(@NotNull SettingsGroup settings, @NotNull Path git) {
        this.settings = settings;
        this.git = git;
    }

    /** The command line set for the file name (the first matching pattern's), else null: the built-in changes view. */
    @Nullable
    String find(@NotNull String fileName) {
        for (String line : Objects.requireNonNullElse(settings.getString("list"), "").split("\n")) {
            final int equals = line.indexOf('=');
            if (equals > 0 && FileSystems.getDefault().getPathMatcher("glob:" + line.substring(0, equals).strip()).matches(Path.of(fileName))) {
                return line.substring(equals + 1).strip();
            }
        }
        return null;
    }

    /** Starts the command on the two files in the work tree. */
    void start(@NotNull String command, @NotNull Path workTree, @NotNull Path left, @NotNull Path right) throws IOException {
        final List<String> words = new ArrayList<>();
        for (String word : ExternalConflictSolver.split(command)) {
            words.add(word.replace("${left}", left.toString()).replace("${right}", right.toString()));
        }
        new ProcessBuilder(words).directory(workTree.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** A version of a file: its content in a revision ("HEAD", ":" for the index, a commit), or the working-tree file (no revision). */
    record Side(@Nullable String revision, @NotNull RelativePath path) {
    }

    /** The side as a file: the working-tree file, else its content in the revision as a temporary file (empty where it has none). */
    @NotNull
    Path file(@NotNull Path workTree, @NotNull Side side) throws IOException, RepositoryException {
        if (side.revision() == null) {
            return workTree.resolve(side.path().getPath());
        }
        final Path file = Files.createTempDirectory("norterex-compare").resolve(side.path().getName());
        write(workTree, side, file);
        file.toFile().deleteOnExit();
        file.getParent().toFile().deleteOnExit();
        return file;
    }

    /** Writes the side's content in its revision to the target. */
    void write(@NotNull Path workTree, @NotNull Side side, @NotNull Path target) throws IOException, RepositoryException {
        final String object = side.revision() + (side.revision().endsWith(":") ? "" : ":") + side.path().getPath();
        try (OutputStream out = Files.newOutputStream(target)) {
            new GitExecutable(git).run(List.of(git.toString(), "show", object), workTree, out, OutputStream.nullOutputStream(), null,
                                       Map.of(), CancelToken.NONE, StreamMode.DEFAULT);
        }
    }
}
