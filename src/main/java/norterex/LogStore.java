package norterex;

/** The store a log context keeps its log in (LogContextImpl); no caller reads it yet. */
public interface LogStore {
}
