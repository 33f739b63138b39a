/*
 * Connects to a child process. The constructor starts two pumps that feed stdout and stderr lines
 * into one log for the listener. The write and flush methods send bytes to the process input and
 * then close it. The readChunk method waits for the exit code once and caches the result, while
 * reset and destroy both kill the process.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A running Agent process: its output lines go to the listener as they come, its input takes what is written
 * until {@link #flush()} closes it, and its end is read as an {@link OutputChunk}.
 */
final class ProcessDuplex implements OutputSink {
    private final @NotNull ChildProcess process;
    private final @NotNull StreamPump stdout;
    private final @NotNull StreamPump stderr;
    private @Nullable OutputChunk result;

    ProcessDuplex(@NotNull ChildProcess process, @NotNull AgentListener listener) {
        this.process = process;
        // Both pumps share one log, so lines from stdout and stderr reach the listener through the
        // same sequence.
        SequencedLog log = new SequencedLog(listener);
        this.stdout = new StreamPump(process, process.getStdout(), ProcessStream.STDOUT, log);
        this.stderr = new StreamPump(process, process.getStderr(), ProcessStream.STDERR, log);
        stdout.start();
        stderr.start();
    }

    @Override
    public void write(byte @NotNull [] bytes) {
        try {
            process.write(bytes);
        } catch (IOException e) {
            // The write signature allows no IOException, so the failure is wrapped as an unchecked
            // one.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void flush() throws IOException {
        process.closeInput();
    }

    @Override
    public synchronized @NotNull OutputChunk readChunk() throws IOException {
        if (result != null) {
            return result;
        }
        // The exit code is awaited first and then each pump's failure is rethrown, so a pump error
        // surfaces even when the process exited normally.
        int exitCode = ProcessAgentRunner.awaitExitCode(process);
        ProcessAgentRunner.rethrowUnchecked(stdout.awaitFailure());
        ProcessAgentRunner.rethrowUnchecked(stderr.awaitFailure());
        result = new OutputChunk(exitCode);
        return result;
    }

    @Override
    public @Nullable OutputChunk readChunkAt(long offset) throws IOException {
        // Returns null while awaitExit reports false for this offset; otherwise it returns the
        // cached or newly built result.
        return ProcessAgentRunner.awaitExit(process, offset) ? readChunk() : null;
    }

    @Override
    public void reset() {
        process.kill();
    }

    void destroy() {
        process.kill();
    }
}
