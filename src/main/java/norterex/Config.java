package norterex;

/**
 * The overlap store's settings: how many generations an entry survives when the {@link OverlapStore} advances.
 */
final class Config {
    static final Config DEFAULT = new Config(2);

    private final long window;

    private Config(long window) {
        this.window = window;
    }

    long getWindow() {
        return window;
    }
}
