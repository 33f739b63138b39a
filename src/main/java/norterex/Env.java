package norterex;

/**
 * Lenient mode relaxes some model assertions; it is switched on with -Dnorterex.lenient=true.
 */
final class Env {
    private static final boolean lenient = Settings.getBoolean("norterex.lenient", false);

    static boolean isLenient() {
        return lenient;
    }

    private Env() {
    }
}
