package norterex;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/** The operating system the program runs on and what follows from it. */
public final class Platform {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private Platform() {
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isMacOS() {
        return isMac();
    }

    public static boolean isMacOs() {
        return isMac();
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /** SWT draws with GTK on Linux. */
    public static boolean isGtk() {
        return isLinux();
    }

    /** The desktop's window manager name in lower case (e.g. "i3"), or null when not known. */
    @Nullable
    public static String getWindowManager() {
        if (!isLinux()) {
            return null;
        }
        String desktop = System.getenv("XDG_CURRENT_DESKTOP");
        if (desktop == null || desktop.isBlank()) {
            desktop = System.getenv("DESKTOP_SESSION");
        }
        return desktop == null || desktop.isBlank() ? null : desktop.toLowerCase(Locale.ROOT);
    }

    /** Whether sliders get focus events; macOS does not give them keyboard focus. */
    public static boolean isFocusTrackingSupported() {
        return !isMac();
    }

    /** Whether windows get a border drawn by the program itself rather than by the system. */
    public static boolean usesCustomBorder() {
        return !isMac();
    }

    /** Whether a shell must be laid out again after its table was filled (GTK measures rows late). */
    public static boolean needsRelayout() {
        return isGtk();
    }

    /** Whether git must use the system's ssh as it is, without the program's askpass and wrapper. */
    public static boolean usesSystemSsh() {
        return false;
    }

    /** Whether the system's ssh is preferred to the program's ssh wrapper when nothing is configured. */
    public static boolean preferSystemSsh() {
        return false;
    }
}
