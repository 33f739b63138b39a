package norterex;

/** Told when the standard window's pane layout has been restored or switched. */
public interface LayoutListener extends ListenerList.Listener {
}
