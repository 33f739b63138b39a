package norterex;

/** Told when a {@link DateFormatter} formats dates differently, so shown dates can be formatted again. */
public interface DateListener extends ListenerList.Listener {
}
