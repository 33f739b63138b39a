/*
 * Writes the merge pane's text through the panel's content handler. When that write throws an
 * IOException, it shows an error dialog with the exception's message, reported through the given
 * reporter.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Saves the merge result: hands the merge pane's text to the window's content handler (Edit > Save). */
final class ActionFactory6 extends Action2 {
    @NotNull
    private final AbstractMergePanel window;
    @NotNull
    private final ErrorReporter errorReporter;

    ActionFactory6(@NotNull AbstractMergePanel window, @NotNull ErrorReporter errorReporter) {
        super("Save");
        this.window = window;
        this.errorReporter = errorReporter;
    }

    @Override
    protected void execute() {
        // A panel without a content handler has nowhere to save to, so the action does nothing and
        // shows no message.
        if (window.contentHandler == null) {
            return;
        }
        try {
            window.contentHandler.save(window.getMergeSource().getText());
        } catch (IOException e) {
            // Only an IOException is caught here, and any other exception leaves execute.
            ErrorDialogs.showMessage("sgConflictSolverSave", "Save", "The merge result could not be saved.", e.getMessage(), true, errorReporter);
        }
    }
}
