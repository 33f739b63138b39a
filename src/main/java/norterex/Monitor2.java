package norterex;

/** Called by long computations at each step; throws to stop them. */
@FunctionalInterface
public interface Monitor2 {
    void checkCancelled(int progress) throws CancelledException;
}
