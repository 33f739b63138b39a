/*
 * Copies one child output stream into a SequencedLog, line by line and decoded as UTF-8, on its
 * own daemon thread. Any failure while reading or appending is stored and the child is killed, so
 * a broken pump also ends the process. Callers call start, then either awaitFailure to join the
 * thread and learn whether it failed, or join to just wait.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads one child stream until EOF, appending each line to the shared
 * sequenced log.
 */
final class StreamPump implements Runnable {
  private final @NotNull ChildProcess process;
  private final @NotNull InputStream input;
  private final @NotNull ProcessStream stream;
  private final @NotNull SequencedLog log;
  private @Nullable Thread thread;
  /**
   * Written only by the pump thread and read after joining it.
   */
  private volatile @Nullable Throwable failure;

  StreamPump(@NotNull ChildProcess process, @NotNull InputStream input,
             @NotNull ProcessStream stream, @NotNull SequencedLog log) {
    this.process = process;
    this.input = input;
    this.stream = stream;
    this.log = log;
  }

  @Override
  public void run() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        log.append(stream, line);
      }
    } catch (Throwable e) {
      failure = e;
      // Killing the child ends the other stream pump as well, since its stream then reaches end of
      // input.
      process.kill();
    }
  }

  final void start() {
    thread = new Thread(this, "SgAgentRunner" + stream.name() + "Pump");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Waits for the pump thread and returns any captured failure.
   */
  final @Nullable Throwable awaitFailure() throws IOException {
    // Without start there is no thread to join, so the current value is returned at once.
    if (thread == null) {
      return failure;
    }
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      // Example message: "Interrupted while waiting for Agent stdout stream". The interrupt flag
      // is restored first.
      throw new IOException("Interrupted while waiting for Agent "
          + stream.name().toLowerCase(Locale.ROOT) + " stream", e);
    }
    return failure;
  }

  final void join() {
    if (thread == null) {
      return;
    }
    try {
      thread.join();
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the method returns without waiting further or reporting
      // an error.
      Thread.currentThread().interrupt();
    }
  }
}
