package norterex;

/**
 * Identifies a log message's source stream.
 */
public enum ProcessStream {
  STDOUT,
  STDERR
}
