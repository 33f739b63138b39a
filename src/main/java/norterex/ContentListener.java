/*
 * Callback that LogPanel runs on tree changes and loading-state changes.
 */
package norterex;

public interface ContentListener {
    void contentChanged();
}
