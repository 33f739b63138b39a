package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files pane of the working-tree view: the changed, staged and (as the filter says) untracked and ignored files of
 * the working tree, with a search field, buttons for the pane's actions and a context menu.
 */
public final class FilePanel {
    // the context menu's actions, by id, as the window's menu context finds them
    private static final Event2[][] MENU = {
            {ActionIds.showChanges, ActionIds.annotate},
            {ActionIds.stage, ActionIds.unstage, ActionIds.discard},
            {ActionIds.resolveOurs, ActionIds.resolveTheirs},
            {ActionIds.remove, ActionIds.ignore},
    };

    private final List<Runnable> selectionListeners = new ArrayList<>();
    @NotNull
    private final Composite container;
    @NotNull
    private final Composite buttons;
    @NotNull
    private final TableView table;
    @NotNull
    private final SearchBar searchBar;
    @NotNull
    private final WorkingTreeFilter filter;
    @NotNull
    private final WtSelection wtSelection;
    @Nullable
    private WorkingTreeModel model;
    // where the context menu and a double click find their actions
    @Nullable
    private MenuContext menuContext;

    public FilePanel(@NotNull PanelHost host, @NotNull FileFilterSettings searchSettings, @NotNull WorkingTreeFilter filter,
                     @NotNull WtSelection wtSelection) {
        this.filter = filter;
        this.wtSelection = wtSelection;
        container = host.getControl();
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        container.setLayout(layout);

        buttons = new Composite(container, SWT.NONE);
        GridLayout buttonsLayout = new GridLayout(0, false);
        buttonsLayout.marginHeight = 0;
        buttons.setLayout(buttonsLayout);
        buttons.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        searchBar = new SearchBar(container, searchSettings, CommitFile::getDisplayPath, this::filterTable);
        searchBar.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        table = new TableView(false, container);
        table.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.setModel(new WtFileTreeModel(filter.getSortGroupSettings(), table));
        table.setColumns(TreeModelBase.DEFAULT_COLUMN);
        table.initialize();
        table.setEmptyText((Supplier<String>) () -> {
            if (model == null || model.isScanning() && model.getFiles().isEmpty()) return "Scanning the working tree...";
            if (model.getError() != null) return model.getError();
            if (!model.getFiles().isEmpty()) return "No matching files.";
            return "The working tree has no changes.";
        });
        table.addSelectionChangeListener(this::notifySelectionListeners);
        table.addTableListener(e -> {
            Action2 showChanges = menuContext != null ? menuContext.getAction(ActionIds.showChanges) : null;
            if (showChanges != null && table.getSelectedItem() != null) {
                showChanges.run();
            }
        });
        searchBar.attachTo(table.getControl());
    }

    /** Shows the files of the working tree model, now and whenever a scan changed them. */
    public void setModel(@NotNull WorkingTreeModel model) {
        this.model = model;
        // new files are a new state of the pane, even with the same selection
        model.addListener(() -> {
            if (!container.isDisposed()) {
                updateTable();
                notifySelectionListeners();
            }
        });
        updateTable();
    }

    /** A button for the action, and a drop-down button for the menu beside it. */
    public void addActions(@Nullable Action2 action, @Nullable Action menu) {
        if (action != null) {
            Button button = new Button(buttons, SWT.PUSH);
            button.setText(action.getText() != null ? action.getText() : "");
            if (action.getToolTipText() != null) {
                button.setToolTipText(action.getToolTipText());
            }
            button.setEnabled(action.isEnabled());
            button.addListener(SWT.Selection, e -> action.run());
            action.addListener(property -> {
                if (!button.isDisposed()) {
                    button.setEnabled(action.isEnabled());
                }
            });
        }
        if (menu != null) {
            Button arrow = new Button(buttons, SWT.ARROW | SWT.DOWN);
            arrow.addListener(SWT.Selection, e -> ContextMenus.showPopup(arrow, menu));
        }
        ((GridLayout) buttons.getLayout()).numColumns = buttons.getChildren().length;
        container.layout(true, true);
    }

    /** The action runs when its key stroke is pressed in the file list. */
    public void addAction(@NotNull Action2 action) {
        table.addAction(action);
    }

    /** The context menu of the file list: the file actions the menu context has; a double click or Enter shows the changes. */
    public void setContextMenu(@NotNull MenuContext context) {
        menuContext = context;
        table.setMenu(sink -> {
            for (Event2[] group : MENU) {
                sink.addSeparator();
                for (Event2 id : group) {
                    Action2 action = context.getAction(id);
                    if (action != null && action.isVisible()) {
                        sink.add(action);
                    }
                }
            }
        });
    }

    public void addFocusListener(@NotNull Runnable listener) {
        table.getControl().addListener(SWT.FocusIn, e -> listener.run());
    }

    public void addSelectionListener(@NotNull Runnable listener) {
        selectionListeners.add(listener);
    }

    /** Shows or hides a kind of files (the sidebar's check boxes). */
    public void applyFilter(@NotNull WorkingTreeFilter filter, @NotNull WorkingTreeSettings.Shown shown, boolean enabled) {
        if (filter.isShown(shown) != enabled) {
            filter.setShown(shown, enabled);
        }
        filterTable();
    }

    /** Lists the files again as the filter's settings say now. */
    public void refresh() {
        filterTable();
    }

    public void clearSelection() {
        table.setSelectedItems(Set.of(), false);
        notifySelectionListeners();
    }

    /** All files of the working tree, the selected ones, and whether the files were selected last (not the commit message). */
    @NotNull
    public FileViewState getState() {
        List<WorkingTreeFile> files = model != null ? model.getFiles() : List.of();
        return new FileViewState(files, (List<WorkingTreeFile>) table.getSelectedItems(), wtSelection.isFilesSelected());
    }

    /** Puts the focus into the field that filters the files (Edit > Filter Files). */
    public void focusSearch() {
        searchBar.getControl().setFocus();
    }

    public void focusFiles() {
        table.getControl().setFocus();
    }

    public void setFocus() {
        table.getControl().setFocus();
    }

    @NotNull
    public Control getControl() {
        return container;
    }

    public void dispose() {
        container.dispose();
    }

    /** Shows the files the filter and the search let through; tells the listeners if the selection changed by it. */
    private void filterTable() {
        if (updateTable()) {
            notifySelectionListeners();
        }
    }

    /** Shows the files the filter and the search let through; true if the selection changed by it. */
    private boolean updateTable() {
        if (container.isDisposed()) {
            return false;
        }
        List<WorkingTreeFile> files = model != null ? model.getFiles() : List.of();
        Predicate<FileEntry> search = searchBar.getFilter();
        List<WorkingTreeFile> visible = new ArrayList<>();
        for (WorkingTreeFile file : filter.getRows(files)) {
            if (filter.accepts(file) && (search == null || search.test(file))) {
                visible.add(file);
            }
        }
        // a file stays selected when its state changed
        Set<RelativePath> selected = selectedPaths();
        Set<WorkingTreeFile> reselect = new HashSet<>();
        for (WorkingTreeFile file : visible) {
            if (selected.contains(file.getPath())) {
                reselect.add(file);
            }
        }
        table.beginUpdate();
        try {
            TreeUpdater.update(visible, Set.of(), false, table);
            table.setSelectedItems(reselect, false);
        } finally {
            table.endUpdate();
        }
        table.getControl().redraw();
        return !selected.equals(selectedPaths());
    }

    @NotNull
    private Set<RelativePath> selectedPaths() {
        Set<RelativePath> paths = new HashSet<>();
        for (WorkingTreeFile file : (List<WorkingTreeFile>) table.getSelectedItems()) {
            paths.add(file.getPath());
        }
        return paths;
    }

    private void notifySelectionListeners() {
        for (Runnable listener : List.copyOf(selectionListeners)) {
            listener.run();
        }
    }
}
