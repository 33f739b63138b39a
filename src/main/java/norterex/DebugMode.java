package norterex;

/**
 * Verify mode runs extra consistency checks; it is switched on with -Dnorterex.verify=true.
 */
final class DebugMode {
    private static final boolean verify = Settings.getBoolean("norterex.verify", false);

    static boolean isVerify() {
        return verify;
    }

    private DebugMode() {
    }
}
