/*
 * Wraps a java.lang.Process as a ChildProcess: writes go to its standard input, its output and
 * error are read through streams, and waits and kills map onto the Process calls.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/** A child process started by {@link ProcessBuilder}. */
final class SystemChildProcess implements ChildProcess {
    private final @NotNull Process process;

    SystemChildProcess(@NotNull Process process) {
        this.process = process;
    }

    @Override
    public void write(byte @NotNull [] data) throws IOException {
        OutputStream stdin = process.getOutputStream();
        stdin.write(data);
        // Each write is flushed, so the child gets the data at once and not when a buffer fills.
        stdin.flush();
    }

    @Override
    public void closeInput() throws IOException {
        // Closing standard input gives the child end of input.
        process.getOutputStream().close();
    }

    @Override
    public @NotNull InputStream getStdout() {
        return process.getInputStream();
    }

    @Override
    public @NotNull InputStream getStderr() {
        return process.getErrorStream();
    }

    @Override
    public int exitCode() throws InterruptedException {
        return process.waitFor();
    }

    @Override
    public boolean waitForExit(long timeout) throws InterruptedException {
        // The timeout is in milliseconds; false means the process was still running when it ran
        // out.
        return process.waitFor(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public void kill() {
        // The descendants are killed first, while the process they are found through is still
        // alive; killing the process alone can leave its children running.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
