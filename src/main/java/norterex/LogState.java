package norterex;

/** The state a log context keeps for the views showing it (LogContext.getState); a context makes its own. */
public final class LogState {
}
