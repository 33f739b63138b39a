package norterex;

/** Told when its window opens, becomes active and closes. */
public interface WindowListener {
    void opened();

    void activated();

    void closed();
}
