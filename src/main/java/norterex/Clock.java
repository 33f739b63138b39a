package norterex;

public final class Clock {
    private Clock() {
    }

    /** The current time in milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
