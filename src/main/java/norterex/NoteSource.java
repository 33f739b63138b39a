package norterex;

/**
 * Context handed through the log graph build for the parts that use it.
 */
public interface NoteSource {
}
