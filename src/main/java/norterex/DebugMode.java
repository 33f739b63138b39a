package norterex;

/**
 * Verify mode runs extra consistency checks; it is switched on with -Dnorterex.verify=true.
 */
final class DebugMode {
    private static final boolean verify = Boolean.getBoolean("norterex.verify");

    static boolean isVerify() {
        return verify;
    }

    private DebugMode() {
    }
}
