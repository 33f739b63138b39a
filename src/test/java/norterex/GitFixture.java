/*
 * Test helpers that build and drive git repositories by running the git command line with a fixed
 * user name and email. Each run sets HOME to the parent of the working directory and turns off the
 * system config, so repositories do not depend on the machine's git settings. gitBytes is the
 * single place a process is started. git, init and commit all build on it, and a non-zero exit
 * fails the calling test. Smaller helpers write files, make numbered text lines, find a pack index
 * and read streams.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes test repositories with the git command line, with a private home and a fixed identity.
 */
final class GitFixture {
    private GitFixture() {
    }

    /** Runs git in the directory; returns its trimmed output. */
    static String git(Path dir, String... args) throws IOException, InterruptedException {
        return new String(gitBytes(dir, null, args), StandardCharsets.UTF_8).trim();
    }

    /** Runs git in the directory with the given input; returns its raw output. */
    static byte[] gitBytes(Path dir, byte[] input, String... args) throws IOException, InterruptedException {
        // The identity is given on the command line so that commit works without any user config.
        // --no-optional-locks keeps read commands such as status from taking optional index locks.
        List<String> command = new ArrayList<>(List.of("git", "--no-optional-locks", "-c", "user.name=Tester", "-c", "user.email=tester@example.com"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
        // HOME points at the directory above the repository, so git looks for its global config
        // there. GIT_CONFIG_NOSYSTEM skips the system-wide config.
        builder.environment().put("HOME", dir.getParent().toString());
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        // stderr is discarded, so only stdout is read and it cannot block the process.
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        if (input != null) {
            process.getOutputStream().write(input);
        }
        // stdin is closed even when there is no input, so a git command that reads input sees
        // end-of-input at once.
        process.getOutputStream().close();
        // The output is read completely before waitFor. This keeps git from stalling on a full
        // output pipe.
        byte[] output = process.getInputStream().readAllBytes();
        // A non-zero exit fails the test, and the message holds the arguments and the output.
        assertEquals(0, process.waitFor(), () -> "git " + String.join(" ", args) + ": " + new String(output, StandardCharsets.UTF_8));
        return output;
    }

    /** A new repository with branch "main" in dir/name. */
    static Path init(Path dir, String name) throws IOException, InterruptedException {
        Path work = dir.resolve(name);
        Files.createDirectories(work);
        git(work, "init", "-q", "-b", "main");
        return work;
    }

    static void commit(Path work, String message, String... pathsAndContents) throws IOException, InterruptedException {
        // Arguments come as path and content pairs, such as "a.txt", "a", "b/c.txt", "c". An odd
        // count runs past the array end.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            write(work.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
        }
        // add -A also stages deletions and untracked files before the commit.
        git(work, "add", "-A");
        git(work, "commit", "-q", "-m", message);
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static String lines(int count, String prefix) {
        // For example, lines(3, "x") gives "x 0\nx 1\nx 2\n".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(prefix).append(' ').append(i).append('\n');
        }
        return text.toString();
    }

    static Path packIndex(Path work) throws IOException {
        try (var files = Files.list(work.resolve(".git/objects/pack"))) {
            // Returns the first ".idx" file in the pack folder and fails when there is none. The
            // listing stream is closed by the try block.
            return files.filter(p -> p.toString().endsWith(".idx")).findFirst().orElseThrow();
        }
    }

    static byte[] readAll(InputStream stream) throws RepositoryException {
        try {
            // An IOException is rethrown wrapped in a RepositoryException, the checked type the
            // callers already declare.
            return stream.readAllBytes();
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
