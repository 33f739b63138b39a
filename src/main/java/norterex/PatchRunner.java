package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Writes a ref's commit as a patch file (git format-patch) the user picks in a save dialog; git runs off the UI thread
 * in the given repository and a failure shows its message in the window.
 */
final class PatchRunner {
    private PatchRunner() {
    }

    static void run(@NotNull BranchRef2 ref, @NotNull ConversationRef root, @NotNull Repository7 repository, @NotNull Shell shell,
                    @NotNull DisposableTarget target) {
        final FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setText("Save Patch");
        dialog.setFilterPath(root.getPath().toString());
        dialog.setFileName(ref.getBaseName() + ".patch");
        dialog.setOverwrite(true);
        final String chosen = dialog.open();
        if (chosen == null) {
            repository.close();
            return;
        }
        final Path file = Path.of(chosen);
        Thread.ofVirtual().start(() -> {
            try (repository) {
                final String patch = repository.run(CommandOutput.NULL, CancelToken.NONE, "format-patch", "-1", "--stdout", ref.getName());
                Files.writeString(file, patch, StandardCharsets.UTF_8);
            } catch (RepositoryException | IOException e) {
                target.executeInEdt(owner -> ErrorDialogs.showError("stdPatchFailed", "Save Patch",
                                                                    "The patch of '" + ref.getDisplayName() + "' could not be written.",
                                                                    e.getMessage(), false, owner));
            }
        });
    }
}
