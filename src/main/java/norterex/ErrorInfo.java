package norterex;

/** The error of a log context's last load, if it failed (LogContext.getError). */
public interface ErrorInfo {
}
