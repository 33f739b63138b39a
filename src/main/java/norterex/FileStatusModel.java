package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The status item of a files tab's tool bar: "Scanning..." while the files are read anew, the scan's error, else how
 * many files are listed and how many of them are selected; its tool tip names the work tree.
 */
final class FileStatusModel {
    @NotNull
    private final WorkingTreeModel model;
    @Nullable
    private final CacheSource source;
    @NotNull
    private final RepositoryView repository;
    @NotNull
    private final ToolItem item;
    private int selected;

    FileStatusModel(@NotNull WorkingTreeModel model, @NotNull ImageRegistry icons, @Nullable CacheSource source,
                    @NotNull RepositoryView repository, @NotNull ToolBar items) {
        this.model = model;
        this.source = source;
        this.repository = repository;
        item = new ToolItem(items, SWT.PUSH);
        item.setImage(icons.get(16, 16));
        model.addListener(() -> Cleanup.asyncExec(this::update));
        update();
    }

    /** How many of the listed files the files pane has selected. */
    void setSelected(int selected) {
        this.selected = selected;
        update();
    }

    private void update() {
        if (item.isDisposed()) {
            return;
        }
        final int count = model.getFiles().size();
        final String text;
        if (source != null && source.isUpdating() || model.isScanning() && count == 0) {
            text = "Scanning...";
        } else if (model.getError() != null) {
            text = model.getError();
        } else {
            text = (count == 1 ? "1 file" : count + " files") + (selected > 0 ? ", " + selected + " selected" : "");
        }
        item.setText(text);
        final ObjectReader root = repository.getRoot();
        item.setToolTipText(root != null ? root.getPath().toString() : null);
        item.getParent().getParent().layout(true);
    }
}
