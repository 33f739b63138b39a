package norterex;

/** Runnables the code needs more than once. */
final class Runnables {
    /** Runs nothing: the listener of something nobody listens to yet. */
    static final Runnable NOOP = () -> {
    };

    private Runnables() {
    }
}
