/*
 * Runs git blame --line-porcelain in the repository root on one path, at the given commit or on
 * the work tree's file. stdout and stderr are captured in memory. The output is parsed into one
 * annotated row per line, and the joined line texts go to a BlameWindow. A launch failure or a
 * non-zero exit is reported through asyncExec and yields null instead of a page. read() collects
 * header fields until a tab-prefixed content line closes each record.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a file's blame window: `git blame --line-porcelain` (at the commit, else of the work tree's file) gives each
 * line's commit, author, date, its file in that commit and the commit before ("previous").
 */
public final class GitBlameOpener implements BlameOpener {
    @Nullable
    @Override
    public BlamePage open(@NotNull TreeKey key, @Nullable CommitId commit, @NotNull AppContext context, @NotNull CancelToken cancel,
                          @NotNull ProgressSink progress, @NotNull ErrorReporter reporter) throws CancellationException2 {
        final Path git = context.getConfig().getGitSettings().getExecutableOrDefault();
        final List<String> command = new ArrayList<>(List.of(git.toString(), "blame", "--line-porcelain"));
        // The commit goes before "--" and the path after it, so git never confuses the path with a
        // revision.
        if (commit != null) {
            command.add(commit.toHexString());
        }
        command.add("--");
        command.add(key.getPath().getPath());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        final Path root = key.getReader().getPath();
        final int exitCode;
        try {
            exitCode = new GitExecutable(git).run(command, root, out, errors, null, Map.of(), cancel, StreamMode.DEFAULT);
        } catch (RepositoryException e) {
            Cleanup.asyncExec(() -> ErrorDialogs.showError(e, false, reporter));
            return null;
        }
        if (exitCode != 0) {
            // git's own stderr, stripped of its trailing newline, becomes the dialog's details.
            final String message = errors.toString(StandardCharsets.UTF_8).strip();
            Cleanup.asyncExec(() -> ErrorDialogs.showError("sgBlameFailed", "Blame", "Blaming " + key.getPath().getPath() + " failed.",
                                                           message, false, reporter));
            return null;
        }
        final List<String> texts = new ArrayList<>();
        // texts is filled by read in the same order as rows, so row i matches text line i.
        final List<AnnotatedLine> rows = read(out.toString(StandardCharsets.UTF_8), root, key.getPath(), texts);
        return new BlameWindow(key, commit, rows, String.join("\n", texts), context);
    }

    /** The rows of the blame output (--line-porcelain: each line with all its commit's fields); the lines' texts go to texts. */
    @NotNull
    static List<AnnotatedLine> read(@NotNull String output, @NotNull Path root, @NotNull RelativePath blamed, @NotNull List<String> texts) {
        final BlameFile file = new BlameFile(root, blamed);
        final List<AnnotatedLine> rows = new ArrayList<>();
        String sha = null;
        String author = "";
        long time = 0;
        String fileName = blamed.getPath();
        String previous = null;
        String previousFile = null;
        // Limit -1 keeps trailing empty strings. The empty piece after the final newline then
        // reaches the sha == null branch and is skipped.
        for (String line : output.split("\n", -1)) {
            // Only content lines start with a tab. Each one closes the current record and builds a
            // row from the fields gathered since its header.
            if (line.startsWith("\t")) {
                final CommitId id = toCommitId(sha);
                // origin is built only when a "previous" field was seen. It names the commit
                // before and the path there, and the annotation receives both origin and origin's
                // commit.
                final LineAnnotation origin = previous != null
                        ? new LineAnnotation(new CommitRef(toCommitId(previous)), new BlameFile(root, RelativePath.of(previousFile)), file, null, null)
                        : null;
                final LineAnnotation annotation = new LineAnnotation(new CommitRef(id), new BlameFile(root, RelativePath.of(fileName)), file,
                                                                     origin, origin != null ? origin.getCommit() : null);
                rows.add(new AnnotatedLine(file, new RevisionInfo(id, author, Instant.ofEpochSecond(time)), annotation));
                texts.add(line.substring(1));
                // Clearing sha makes the next non-empty line read as a header. Clearing previous
                // keeps it from carrying over to a later line that has none.
                sha = null;
                previous = null;
            } else if (sha == null) {
                if (!line.isEmpty()) {
                    // The header is the sha followed by line numbers. For example, "<sha> 12 14 1"
                    // yields the sha.
                    sha = line.substring(0, line.indexOf(' '));
                }
            } else if (line.startsWith("author ")) {
                author = line.substring("author ".length());
            } else if (line.startsWith("author-time ")) {
                // author-time is in seconds since the epoch, as Instant.ofEpochSecond expects.
                time = Long.parseLong(line.substring("author-time ".length()).strip());
            } else if (line.startsWith("filename ")) {
                fileName = line.substring("filename ".length());
            } else if (line.startsWith("previous ")) {
                // Limit 3 keeps a file name with spaces whole: "previous <sha> a b.txt" gives
                // <sha> and "a b.txt".
                final String[] parts = line.split(" ", 3);
                previous = parts[1];
                previousFile = parts[2];
            }
        }
        return rows;
    }

    @NotNull
    private static CommitId toCommitId(@NotNull String sha) {
        // Turns the hex sha text into the raw bytes that CommitId holds.
        return new CommitId(HexFormat.of().parseHex(sha));
    }
}
