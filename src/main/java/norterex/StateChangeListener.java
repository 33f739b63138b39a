package norterex;

/** Hears that the standard window's view state (mode, selection, event) has changed. */
@FunctionalInterface
public interface StateChangeListener {
    void stateChanged();
}
