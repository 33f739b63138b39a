/*
 * Runs Codex detection as a queued task whose probe callback asks ProbeConfirmation about each
 * candidate path and its arguments, then hands the result, or an IOException, to the panel on the
 * UI thread.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Detects the Codex installation for the settings panel, asking before each candidate is probed. */
final class ShownTask implements QueuedTask {
    private final @NotNull CodexSettingsPanel panel;

    ShownTask(@NotNull CodexSettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public String getName() {
        return "Auto-detect " + panel.getProductName();
    }

    @Override
    public void run(@NotNull CancelToken token) {
        try {
            CodexDetectionResult result = CodexLocator.detect((path, arguments) -> ProbeConfirmation.shouldProbe(
                panel.getProductName(), (Path) path, (List<String>) arguments, panel.owner, panel.autoConfigureButton, token));
            Cleanup.asyncExec(() -> {
                // The result is dropped if the task was cancelled or the panel's button was
                // disposed in the meantime.
                if (!token.isCancelled() && !panel.autoConfigureButton.isDisposed()) {
                    panel.onAutoDetect(result);
                }
            });
        } catch (IOException e) {
            Cleanup.asyncExec(() -> panel.reportAutoDetectFailure(e));
        }
    }
}
