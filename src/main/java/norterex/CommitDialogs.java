package norterex;

import org.jetbrains.annotations.NotNull;

/** Texts the commit dialogs share. */
public final class CommitDialogs {
    private CommitDialogs() {
    }

    /** The title of the dialogs that ask what to commit. */
    @NotNull
    public static String getTitle() {
        return "Commit";
    }
}
