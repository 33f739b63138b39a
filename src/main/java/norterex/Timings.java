package norterex;

/** Timer intervals of the UI. */
final class Timings {
    private Timings() {
    }

    /** Milliseconds between two phases of the blinking running-status icons. */
    static int getRefreshInterval() {
        return 500;
    }
}
