package norterex;

/**
 * Supplies the HEAD commit info for working-tree nodes; NONE supplies nothing.
 */
public interface LogUpdater {
    LogUpdater NONE = new LogUpdater() {
    };
}
