package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The texts the user interface shows, and the shell dialogs without an owner go to. */
public final class DisplayHelper {
    public static final String ELLIPSIS = "\u2026";

    private DisplayHelper() {
    }

    /** The text as shown to the user. */
    @NotNull
    public static String format(@NotNull String text) {
        return text;
    }

    @NotNull
    public static String getCancelText() {
        return "Cancel";
    }

    @NotNull
    public static String getCloseText() {
        return "Close";
    }

    @Nullable
    public static Shell getShell() {
        return ShellHistory.getActiveShell();
    }
}
