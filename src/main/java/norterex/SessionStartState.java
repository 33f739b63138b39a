/*
 * The outcome of starting a session: discarded, or started in the background or foreground.
 */
package norterex;

public enum SessionStartState {
  DISCARDED,
  STARTED_IN_BACKGROUND,
  STARTED_IN_FOREGROUND;
}
