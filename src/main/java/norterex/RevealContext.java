package norterex;

/** Follows a reveal of a commit in the log (RevealProvider.getMonitor). */
public interface RevealContext {
}
