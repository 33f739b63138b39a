package norterex;

import java.nio.file.Files;

/**
 * How the program runs: installed (its classes come from a jar, as the bootloader starts it) or in
 * development (its classes come from a build output directory).
 */
public final class BootFlags {
    private static final boolean INSTALLED = Files.isRegularFile(Bootloader.getClassSourcePath());

    public static final boolean DEVELOPMENT = !INSTALLED;

    /** The installation ships no checksums of its files. */
    public static final boolean CHECKSUMS_PRESENT = false;

    /** The default of a check that runs unless a setting turns it off. */
    public static final boolean DEFAULT = true;

    private static final boolean ASSERTIONS = BootFlags.class.desiredAssertionStatus();

    private BootFlags() {
    }

    public static boolean isInstalled() {
        return INSTALLED;
    }

    /** In development: errors are thrown on instead of being reported, and installed helpers are missing. */
    public static boolean isDebug() {
        return DEVELOPMENT;
    }

    /** Java assertions are on ({@code -ea}): extra internal checks run. */
    public static boolean isAssertionsEnabled() {
        return ASSERTIONS;
    }

    /** Directory entries are walked in the file system's order instead of by name. */
    public static boolean skipSorting() {
        return Settings.getBoolean("debug.skipSorting", false);
    }
}
