package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What the commit message editor does with the typed message: cleans it, and refuses an empty one with the program's message. */
public final class EditCommands {
    @NotNull
    private final EditOptions options;
    @NotNull
    private final ErrorReporter dialogs;

    private EditCommands(@NotNull EditOptions options, @NotNull ErrorReporter dialogs) {
        this.options = options;
        this.dialogs = dialogs;
    }

    /** The commands for a message of the repository (owner: the window's editor, null for a dialog's). */
    @NotNull
    public static EditCommands create(@Nullable Object owner, @NotNull ConversationRef repository, @NotNull EditOptions options,
                                      @NotNull ErrorReporter dialogs) {
        return new EditCommands(options, dialogs);
    }

    /** The cleaned message, or null (after telling the user) if nothing is left of it. */
    @Nullable
    String accept(@NotNull String typed) {
        final String message = options.clean(typed);
        if (message.isBlank()) {
            ErrorDialogs.showWarning("stdCommitMessageEmpty", CommitDialogs.getTitle(), "The commit message is empty.",
                                     "Enter the message of the commit first.", false, dialogs);
            return null;
        }
        return message;
    }
}
