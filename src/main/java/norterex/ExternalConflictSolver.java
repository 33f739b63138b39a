package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The conflict solver of a command line configured on Preferences > Conflict Solvers: starts the program on the conflict's
 * files (${base}, ${local}, ${remote}, ${merged} in the command line name them) in the work tree, then asks (through
 * {@link ConflictResolveActions}) whether to mark the file resolved.
 */
final class ExternalConflictSolver implements ConflictSolverHandler {
    @NotNull
    private final String commandLine;

    ExternalConflictSolver(@NotNull String commandLine) {
        this.commandLine = commandLine;
    }

    /** Whether the command line names a program to start (the internal solver has none). */
    @Override
    public boolean canHandle(String cmd) {
        return cmd != null && !cmd.isBlank();
    }

    @Nullable
    @Override
    public EdtTask solve(TreeKey repo, ConflictFiles files, EditorListener warnOutRef, ErrorReporter callback) throws IOException {
        final List<String> command = new ArrayList<>();
        for (String word : split(commandLine)) {
            command.add(word.replace("${base}", files.getBasePath().toString())
                            .replace("${local}", files.getOursPath().toString())
                            .replace("${remote}", files.getTheirsPath().toString())
                            .replace("${merged}", files.getConflictPath().toString()));
        }
        final Path workTree = repo.getReader().getPath();
        final Process process = new ProcessBuilder(command).directory(workTree.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // the sides' temporary files go once the program has ended
        process.onExit().thenRun(() -> {
            for (Path side : List.of(files.getBasePath(), files.getOursPath(), files.getTheirsPath())) {
                side.toFile().delete();
            }
            files.getBasePath().getParent().toFile().delete();
        });
        return owner -> new ConflictResolveActions(repo, warnOutRef).openExternalSolver(callback);
    }

    // the words of a command line; double quotes keep a word with blanks together
    @NotNull
    static List<String> split(@NotNull String line) {
        final List<String> words = new ArrayList<>();
        final StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) {
                    words.add(word.toString());
                    word.setLength(0);
                    any = false;
                }
            } else {
                word.append(c);
                any = true;
            }
        }
        if (any) {
            words.add(word.toString());
        }
        return words;
    }
}
