package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * A launched child process.
 */
interface ChildProcess {
  /**
   * Writes data to the child's standard input.
   */
  void write(@NotNull byte[] data) throws IOException;

  /**
   * Closes the child's standard input.
   */
  void closeInput() throws IOException;

  /**
   * Returns the child's standard-output stream.
   */
  @NotNull InputStream getStdout();

  /**
   * Returns the child's standard-error stream.
   */
  @NotNull InputStream getStderr();

  /**
   * Waits for the child to exit and returns its exit code.
   */
  int exitCode() throws InterruptedException;

  /**
   * Waits at most the given time for the child to exit.
   */
  boolean waitForExit(long timeout) throws InterruptedException;

  /**
   * Terminates the child.
   */
  void kill();
}
