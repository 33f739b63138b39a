package norterex;

import java.util.function.IntConsumer;

import org.jetbrains.annotations.NotNull;

/** Opens the Preferences at the Git executable once the "No Git Configured" dialog is confirmed. */
final class ConfigureGitAction implements IntConsumer {
    @NotNull
    private final MainFrameController controller;
    @NotNull
    private final ErrorReporter reporter;

    ConfigureGitAction(@NotNull MainFrameController controller, @NotNull ErrorReporter reporter) {
        this.controller = controller;
        this.reporter = reporter;
    }

    @Override
    public void accept(int option) {
        if (option == ConfirmDialog.CONFIRMED) {
            controller.context.getPreferencesOpener().openForOrigin(PreferencesOrigin.EXECUTABLE, reporter);
        }
    }
}
