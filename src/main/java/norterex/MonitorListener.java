/*
 * Callback contract with a single method that is handed a FileEvent.
 */
package norterex;

public interface MonitorListener {
    void handleEvent(FileEvent event);
}
