package norterex;

import java.util.Set;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The files pane behind a files tab: its table, the tab's header row and the status the tab shows of it. */
final class FileProvider {
    @NotNull
    private final FilePanel files;
    @Nullable
    private PanelEditor editor;

    FileProvider(@NotNull FilePanel files) {
        this.files = files;
    }

    @NotNull
    PanelEditor createEditor(@NotNull RowModel row, @NotNull Composite panel) {
        editor = new PanelEditor(panel, row);
        return editor;
    }

    /** The menu of the tab's content: the header's View items. */
    @Nullable
    Action getActions() {
        final PanelEditor current = editor;
        return current != null ? current::fillMenu : null;
    }

    /** The status follows the pane's selection. */
    void setStatusModel(@NotNull FileStatusModel status) {
        files.addSelectionListener(() -> status.setSelected(files.getState().getSelected().size()));
    }

    /** The controls the tab's focus goes to: the files table. */
    @NotNull
    Set getFiles() {
        return Set.of(files.getControl());
    }
}
