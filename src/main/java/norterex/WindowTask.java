package norterex;

/** A timer of a window that runs its work again when restarted. */
public interface WindowTask {
    void restart();
}
