package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Serializes messages from independent stream pumps into one monotonically
 * numbered log.
 */
final class SequencedLog {
  private final @NotNull AgentListener writer;
  private long sequence;

  SequencedLog(@NotNull AgentListener writer) {
    this.writer = writer;
  }

  synchronized void append(@NotNull ProcessStream stream, @NotNull String line) throws IOException {
    writer.onMessage(new OutputLine(++sequence, stream, line, System.currentTimeMillis()));
  }
}
