package norterex;

/** Tells a running job whether it should stop; the job may report back whether it can still be cancelled. */
public interface CancelToken {
    CancelToken NONE = () -> false;

    boolean isCancelled();

    default void setBusy(boolean busy) {
    }

    default void setCancelable(boolean cancelable) {
    }
}
