package norterex;

/** Called when a log view's status source was refreshed (StatusListener.onRefresh). */
@FunctionalInterface
public interface StatusEvent {
    void onRefreshed(Object source);
}
