package norterex;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Asks before a remote branch is checked out as a local branch that tracks it, unless the user said not to ask again
 * (a flag of the application's preferences); runs the check-out once confirmed.
 */
final class CheckoutPrompts {
    static final String ASK_FLAG = "checkout.askForRemoteBranch";

    private CheckoutPrompts() {
    }

    static void promptAndRun(@NotNull BranchRef2 ref, @NotNull Path location, @NotNull RepositoryTasks tasks, @NotNull Preferences flags,
                             @NotNull Consumer<RepoLocation> opener, @NotNull ErrorReporter context, @NotNull Runnable run) {
        if (!flags.getBoolean(ASK_FLAG, true)) {
            run.run();
            return;
        }
        final ConfirmDialog dialog = new ConfirmDialog("stdCheckoutRemote", CheckoutTexts.getLabel(),
                                                       "Check out remote branch '" + ref.getShortName() + "' in " + location.getFileName() + "?",
                                                       "The local branch that tracks it is checked out, else a new local branch '"
                                                       + ref.getBaseName() + "' that tracks it.",
                                                       "Don't ask again", CheckoutTexts.getLabel(), false, context);
        dialog.show(option -> {
            if (option == ConfirmDialog.CONFIRMED) {
                if (dialog.isOptionSelected()) {
                    flags.putBoolean(ASK_FLAG, false);
                }
                run.run();
            }
        });
    }
}
