/*
 * Carries out work-tree file operations directly. Copies, moves, creations and deletions go
 * through java.nio, while staging, unstaging, discarding, resetting, renaming and index refreshes
 * run a git process through git(), which returns git's stdout and turns a failing exit into an
 * UncheckedIOException carrying git's stderr. Relative paths are resolved against the given
 * folder, and prepare() creates the destination's parent folders first. Operations that get only a
 * file, namely mergeFiles and rename, find their work tree by walking up to the nearest folder
 * that holds .git.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The file operations of a work tree where no repository tab binds them (the tab's binder runs them as its commands):
 * each is done at once on the file system or with git (from the PATH) in the work tree, the file given by its path in
 * the work tree; a failure is thrown with git's message. The refreshes bring the index's file information up to date.
 */
final class DefaultFileOperations implements FileOperations {
    @Override
    public void mergeFiles(Path base, Path ours, Path theirs, RelativePath target) {
        // git merge-file: the changes from base to theirs merged into ours, conflicts marked; written to the work tree file
        final Path workTree = workTreeOf(ours);
        // With -p git writes the merged text to stdout instead of over ours. conflictsAllowed is
        // true because merge-file exits with the number of conflicts, so a merge with conflicts
        // still returns its marked text.
        final byte[] merged = git(workTree, true, "merge-file", "-p", ours.toString(), base.toString(), theirs.toString());
        write(RelativePath.resolveIn(workTree, target), merged);
    }

    @Override
    public void copyFile(Path source, Path target, RelativePath offset) {
        try {
            // prepare creates any missing parent folders of the destination, and REPLACE_EXISTING
            // overwrites a file already there instead of failing.
            final Path to = prepare(RelativePath.resolveIn(target, offset));
            Files.copy(source, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void moveFile(Path source, Path target, RelativePath offset) {
        try {
            final Path to = prepare(RelativePath.resolveIn(target, offset));
            Files.move(source, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void addFile(Path target, RelativePath offset, boolean isText, boolean isFile) {
        final Path path = RelativePath.resolveIn(target, offset);
        try {
            if (isFile) {
                // createFile throws, wrapped as UncheckedIOException, when the file already
                // exists; createDirectories below succeeds on an existing folder.
                Files.createFile(prepare(path));
            } else {
                Files.createDirectories(path);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only new text files are announced to git; other new files stay untracked until they are
        // staged.
        if (isFile && isText) {
            // a new text file is in the next commit's diff at once, as an intended addition
            git(target, false, "add", "--intent-to-add", "--", offset.getPath());
        }
    }

    @Override
    public void stage(Path source, RelativePath offset) {
        // -A stages additions, changes and deletions under the path alike, and pathOf turns the
        // root into "." so the whole work tree is staged.
        git(source, false, "add", "-A", "--", pathOf(offset));
    }

    @Override
    public void unstage(Path source, RelativePath offset) {
        git(source, false, "reset", "-q", "--", pathOf(offset));
    }

    @Override
    public void discard(Path source, RelativePath offset) {
        // checkout without a commit copies the index version over the work tree file, so unstaged
        // changes are lost while staged ones stay.
        git(source, false, "checkout", "-q", "--", pathOf(offset));
    }

    @Override
    public void stageAll(Path base, RelativePath path, Set changes) {
        // The first three arguments are fixed, and the size check below runs git only if paths
        // were added after them.
        final List<String> arguments = new ArrayList<>(List.of("add", "-A", "--"));
        for (Object change : changes) {
            final RelativePath changed = change instanceof FileEntry entry ? entry.getPath() : RelativePath.of(change.toString());
            // Only changes inside path, or path itself, are staged: for path "src" the change
            // "src/a.txt" is kept and "doc/b.txt" is dropped.
            if (path.isParentOfOrEqual(changed)) {
                arguments.add(pathOf(changed));
            }
        }
        if (changes.isEmpty()) {
            arguments.add(pathOf(path));
        }
        // A non-empty set with nothing under path leaves the arguments at three, and git is then
        // not run at all.
        if (arguments.size() > 3) {
            git(base, false, arguments.toArray(String[]::new));
        }
    }

    @Override
    public void ignore(Path base, RelativePath offset) {
        final Path gitignore = base.resolve(".gitignore");
        try {
            final String text = Files.exists(gitignore) ? Files.readString(gitignore, StandardCharsets.UTF_8) : "";
            // A newline goes first only when the file has text that does not end in one, so
            // appending "build" to "a" gives "a\n/build\n". The leading slash anchors the pattern
            // to the base folder, as .gitignore rules define.
            final String line = (text.isEmpty() || text.endsWith("\n") ? "" : "\n") + "/" + offset.getPath() + "\n";
            Files.writeString(gitignore, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void reset(Path base, RelativePath offset) {
        // index and work tree as the last commit has the file
        git(base, false, "checkout", "-q", "HEAD", "--", pathOf(offset));
    }

    @Override
    public void checkout(Path base, RelativePath offset) {
        // the work tree file as the last commit has it, the index kept
        git(base, false, "restore", "--source=HEAD", "--worktree", "--", pathOf(offset));
    }

    @Override
    public void removeFile(Path base, RelativePath offset, boolean trash, boolean permanent) {
        final Path path = RelativePath.resolveIn(base, offset);
        // rm --cached removes the path from the index only, and --ignore-unmatch keeps an
        // untracked path from failing the command; the files themselves are removed below.
        if (permanent) {
            git(base, false, "rm", "-r", "-q", "--cached", "--ignore-unmatch", "--", pathOf(offset));
        }
        // The trash is tried only when the desktop supports it; if it is unsupported or the move
        // fails, the files are deleted for good instead.
        if (trash && java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MOVE_TO_TRASH)
            && java.awt.Desktop.getDesktop().moveToTrash(path.toFile())) {
            return;
        }
        deleteTree(path);
    }

    @Override
    public void add(Path base, RelativePath offset) {
        git(base, false, "add", "-f", "--", pathOf(offset));
    }

    @Override
    public void delete(Path base, RelativePath offset) {
        git(base, false, "rm", "-r", "-q", "-f", "--", pathOf(offset));
    }

    @Override
    public void rename(Path source, RelativePath offset) {
        // the file to its new path in its work tree
        final Path workTree = workTreeOf(source);
        // The source goes to git relative to its work tree, and offset is taken as the new path in
        // that same work tree.
        git(workTree, false, "mv", "--", workTree.relativize(source).toString(), offset.getPath());
    }

    @Override
    public void refresh(ConversationRef repository) {
        git(repository.getPath(), false, "update-index", "-q", "--refresh");
    }

    @Override
    public void reload(ConversationRef repository) {
        // --really-refresh also rechecks entries marked as assumed unchanged, which --refresh
        // skips.
        git(repository.getPath(), false, "update-index", "-q", "--really-refresh");
    }

    @Override
    public void refreshWith(ConversationRef repository, @NotNull RevisionRef consumer) {
        // no view here to reveal the revision in
        refresh(repository);
    }

    @NotNull
    private static String pathOf(@NotNull RelativePath path) {
        return path.isRoot() ? "." : path.getPath();
    }

    @NotNull
    private static Path workTreeOf(@NotNull Path file) {
        // The search starts at the file's own folder and goes up. A .git file counts as well as a
        // .git folder.
        for (Path folder = file.toAbsolutePath().getParent(); folder != null; folder = folder.getParent()) {
            if (Files.exists(folder.resolve(".git"))) {
                return folder;
            }
        }
        throw new UncheckedIOException(new IOException(file + " is in no work tree."));
    }

    @NotNull
    private static Path prepare(@NotNull Path path) throws IOException {
        final Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        return path;
    }

    private static void write(@NotNull Path path, byte @NotNull [] content) {
        try {
            Files.write(prepare(path), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void deleteTree(@NotNull Path path) {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order deletes every entry before its parent folder, since a folder can be
            // deleted only once it is empty. walk does not follow links, so only the links are
            // deleted and not their targets.
            for (Path each : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(each);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // runs git in the folder; with conflictsAllowed a positive exit code (merge-file's count of conflicts) is no failure
    private static byte @NotNull [] git(@NotNull Path folder, boolean conflictsAllowed, @NotNull String... arguments) {
        final List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(arguments));
        try {
            final Process process = new ProcessBuilder(command).directory(folder.toFile()).start();
            // Closing stdin at once gives git an end of input, so it cannot wait for input.
            process.getOutputStream().close();
            // stderr is read on another thread while this thread reads stdout, so a full stderr
            // pipe cannot stall git while this thread waits on stdout.
            final java.util.concurrent.CompletableFuture<byte[]> errors = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    return process.getErrorStream().readAllBytes();
                } catch (IOException e) {
                    return new byte[0];
                }
            });
            final byte[] out = process.getInputStream().readAllBytes();
            final String err = new String(errors.join(), StandardCharsets.UTF_8).trim();
            final int exit = process.waitFor();
            // A negative exit always fails. With conflictsAllowed, exits 1 to 127 pass and 128 and
            // above fail; without it, any nonzero exit fails. The message is git's stderr, or the
            // command name and exit code when stderr is empty.
            if (exit < 0 || exit > 0 && !(conflictsAllowed && exit < 128)) {
                throw new UncheckedIOException(new IOException(err.isEmpty() ? "git " + arguments[0] + " failed (" + exit + ")." : err));
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException("Interrupted.", e));
        }
    }
}
