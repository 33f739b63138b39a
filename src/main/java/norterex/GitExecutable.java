/*
 * Starts a process with git's directory first on PATH and pumps its streams on separate threads,
 * so the process cannot stall on a full pipe. One thread copies the optional input into stdin and
 * closes it, and another copies stderr into err. A daemon thread polls the cancel token every 100
 * ms and destroys the process, while the calling thread copies stdout into out. The exit code is
 * returned after waiting for the process and joining the input and error threads.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The git executable, and the processes run along with it (like filter commands): the directory of git is
 * put first on the PATH, so that commands installed with git (git-lfs) are found.
 */
public final class GitExecutable {
    @NotNull private final Path executable;

    public GitExecutable(@NotNull Path executable) {
        this.executable = executable;
    }

    /**
     * Runs the command in the directory, feeding it the input and copying its output and error output;
     * returns the exit code. The output stream is closed when the process has written all.
     */
    public int run(@NotNull List<String> command, @NotNull Path directory, @NotNull OutputStream out, @NotNull OutputStream err,
                   @Nullable InputStream in, @NotNull Map<String, String> environment, @NotNull CancelToken cancel,
                   @NotNull StreamMode mode) throws RepositoryException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(directory.toFile());
        builder.environment().putAll(environment);
        // For /usr/bin/git the PATH becomes /usr/bin, the separator, then the old PATH; a bare
        // name still has a parent because it is made absolute first.
        Path gitDir = executable.toAbsolutePath().getParent();
        if (gitDir != null) {
            // Read after putAll, so a PATH passed in by the caller is the one extended.
            String path = builder.environment().getOrDefault("PATH", "");
            builder.environment().put("PATH", gitDir + java.io.File.pathSeparator + path);
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
        Thread feeder = new Thread(() -> {
            // stdin is closed even with no input, so a process reading it sees end of file at
            // once.
            try (OutputStream stdin = process.getOutputStream()) {
                if (in != null) {
                    in.transferTo(stdin);
                }
            } catch (IOException ignored) {
                // the process stopped reading
            }
        }, "process input");
        Thread errors = new Thread(() -> {
            try (InputStream stderr = process.getErrorStream()) {
                stderr.transferTo(err);
            } catch (IOException ignored) {
            }
        }, "process errors");
        Thread canceller = new Thread(() -> {
            try {
                // The loop ends when the process exits, so the thread stops by itself; as a daemon
                // it never keeps the JVM running.
                while (!process.waitFor(100, TimeUnit.MILLISECONDS)) {
                    if (cancel.isCancelled()) {
                        process.destroy();
                        return;
                    }
                }
            } catch (InterruptedException ignored) {
            }
        }, "process cancel");
        canceller.setDaemon(true);
        feeder.start();
        errors.start();
        canceller.start();
        // The try also closes out, at the end of stdout or on failure.
        try (InputStream stdout = process.getInputStream(); OutputStream target = out) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = stdout.read(buffer)) >= 0) {
                // Checked after each read, so a cancel takes effect at the next chunk of output.
                if (cancel.isCancelled()) {
                    process.destroy();
                    throw new GraphCancelledException();
                }
                target.write(buffer, 0, count);
            }
            // Checked again at end of output, for a cancel that arrived while the process was
            // finishing.
            if (cancel.isCancelled()) {
                process.destroy();
                throw new GraphCancelledException();
            }
            int exitCode = process.waitFor();
            // Joining ensures all of stderr is in err before the exit code is returned.
            feeder.join();
            errors.join();
            return exitCode;
        } catch (IOException e) {
            // A read failure after a cancel counts as a cancellation, since destroying the process
            // can itself break the stream.
            process.destroy();
            if (cancel.isCancelled()) {
                throw new GraphCancelledException();
            }
            throw new RepositoryException(e);
        } catch (InterruptedException e) {
            process.destroy();
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            throw new GraphCancelledException();
        }
    }
}
