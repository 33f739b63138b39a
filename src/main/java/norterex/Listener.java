package norterex;

/** Marks the listener interfaces of the log view's models. */
public interface Listener {
}
