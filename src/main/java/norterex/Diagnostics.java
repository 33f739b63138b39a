package norterex;

import org.jetbrains.annotations.Nullable;

/** Debug descriptions of log objects, and whether internal consistency checks throw. */
public final class Diagnostics {
    private static final boolean checking = Settings.getBoolean("debug.log.checking", false);

    private Diagnostics() {
    }

    public static boolean isChecking() {
        return checking;
    }

    /** " @" and the object's identity, to tell two instances apart in the log. */
    public static String describe(@Nullable Object object) {
        return object == null ? " @null" : " @" + Integer.toHexString(System.identityHashCode(object));
    }
}
