/*
 * Runs an agent as a child process. createProcess launches it through a ProcessLauncher and wraps
 * it in a ProcessDuplex that reports to the listener. connect does a single request and response:
 * it writes stdin, reads one OutputChunk, passes it to onResult and returns it, while an optional
 * StopWatcher ties the cancel token to the process. openDuplex instead gives the caller the live
 * process for streaming. The static helpers turn interruption into IOException after restoring the
 * thread's interrupt flag.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProcessAgentRunner implements AgentConnector {
  private final @NotNull ProcessLauncher launcher;

  public ProcessAgentRunner() {
    this(new ProcessBuilderLauncher());
  }

  ProcessAgentRunner(final @NotNull ProcessLauncher launcher) {
    this.launcher = Check.notNull(launcher);
  }

  @Override
  public @NotNull OutputChunk connect(final @NotNull LaunchResult result, final @NotNull AgentListener listener, final @NotNull CancelToken token) throws IOException {
    final ProcessDuplex process = createProcess(result, listener);
    // CancelToken.NONE cannot be cancelled, so no watcher is created for it.
    final StopWatcher watcher = token != CancelToken.NONE ? new StopWatcher(process, token) : null;
    if (watcher != null)
      watcher.start();
    try {
      try {
        // Empty stdin skips the write, but the flush still runs.
        if (!result.getStdin().isEmpty())
          process.write(result.getStdin().getBytes(StandardCharsets.UTF_8));
        process.flush();
      } catch (final IOException | RuntimeException | Error e) {
        // On a failed write, the process is reset and destroyed before the original exception,
        // including an Error, is rethrown unchanged.
        process.reset();
        process.destroy();
        throw e;
      }
      final OutputChunk chunk;
      try {
        chunk = process.readChunk();
      } catch (final IOException | RuntimeException | Error e) {
        process.reset();
        process.destroy();
        throw e;
      }
      // The listener receives the chunk only after a successful read, and before it is returned.
      listener.onResult(chunk);
      return chunk;
    } finally {
      // Stopped in finally, so the watcher ends after a success and after every failure path.
      if (watcher != null)
        watcher.stop();
    }
  }

  @Override
  public @NotNull OutputSink openDuplex(final @NotNull LaunchResult result, final @NotNull AgentListener listener) throws IOException {
    return createProcess(result, listener);
  }

  private @NotNull ProcessDuplex createProcess(@NotNull LaunchResult result, final @NotNull AgentListener listener) throws IOException {
    final var process = launcher.launch(result);
    return new ProcessDuplex(process, listener);
  }

  @SneakyThrows
  static void rethrowUnchecked(final @Nullable Throwable throwable) {
    // Pattern switch: null does nothing, IOException, RuntimeException and Error are rethrown as
    // they are (SneakyThrows lets the checked IOException escape), and any other throwable is
    // wrapped in an IOException.
    switch (throwable) {
      case null -> {
      }
      case final IOException e -> throw e;
      case final RuntimeException e -> throw e;
      case final Error e -> throw e;
      default -> throw new IOException(throwable);
    }
  }

  static int awaitExitCode(final @NotNull ChildProcess process) throws IOException {
    try {
      return process.exitCode();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      // Kills the process and waits for it before reporting the interruption.
      terminate(process);
      throw new IOException("Interrupted while waiting for Agent process", e);
    }
  }

  static boolean awaitExit(final @NotNull ChildProcess process, final long timeoutMillis) throws IOException {
    // Negative timeouts are rejected, and zero is allowed.
    Check.isTrue(timeoutMillis >= 0);
    try {
      return process.waitForExit(timeoutMillis);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      // Unlike awaitExitCode, this path only kills the process and does not wait for it to end.
      process.kill();
      throw new IOException("Interrupted while waiting for Agent process", e);
    }
  }

  private static void terminate(final @NotNull ChildProcess process) {
    process.kill();
    try {
      // Waits for the killed process; if interrupted again, it only restores the interrupt flag.
      process.exitCode();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

}
