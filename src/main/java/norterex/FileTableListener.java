package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/** Opens the selected file of a files pane on a double click or Enter, through the pane's default action. */
final class FileTableListener implements Listener {
    private final @NotNull CommitFilesPanel panel;

    FileTableListener(@NotNull CommitFilesPanel panel, boolean workingTree) {
        this.panel = panel;
    }

    @Override
    public void handleEvent(Event event) {
        if (event.type == SWT.DefaultSelection) {
            panel.openSelection();
        }
    }
}
