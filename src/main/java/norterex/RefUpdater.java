package norterex;

/** Told of the refs a log refresh read (LogRef carries it into the graph build). */
public interface RefUpdater {
}
