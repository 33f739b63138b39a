package norterex;

/** A UI-thread owner whose pending work is dropped once it is disposed. */
public interface EdtExecutor {
    boolean isDisposed();
}
