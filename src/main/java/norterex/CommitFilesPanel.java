/*
 * Builds a panel showing the files of one commit or of a pair of commits, with a scope toggle and
 * a search field above a file table. setCommits stores the commits and an immutable copy of their
 * files, then rebuilds the table; the toggle and the search field trigger the same rebuild. Each
 * rebuild runs the filter, restores the previous selection by path and notifies the change
 * listeners. While loading, the table is disabled and a badge is painted into its top-right corner
 * from the brush that the FocusBorder callback hands over. Methods that assert the UI thread must
 * run on it.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.Nullable;

/**
 * Panel with list of commit files.
 */
public final class CommitFilesPanel {

    /**
     * Run in registration order after each rebuild and on every selection or content change of the
     * table.
     */
    private final List<Runnable> listeners = new ArrayList<>();
    private final Composite container;
    private final TableView fileTree;
    private final GraphFileFilter filterState;
    private final SearchBar searchBar;
    private final FocusBorder focusBorder;

    /**
     * Together with the two refs below, this identifies what the panel shows; matchesCommits
     * compares against it so setCommits can skip an unchanged reload.
     */
    @Nullable private ObjectReader commit;
    @Nullable private Commitish sourceRef;
    @Nullable private Commitish targetRef;
    /**
     * The full, unfiltered file list; the table only shows what GraphFileFilter and the search
     * field let through.
     */
    private List<CommitFile> files = Collections.emptyList();

    private boolean mergeView;
    private boolean loading;
    /**
     * Chosen in setCommits; null means no commit is shown, and the empty text then asks the user
     * to select commits.
     */
    @Nullable private String emptyMessage;
    /**
     * Set by the FocusBorder callback; while it is null, the paint listener draws no badge.
     */
    @Nullable private Brush dragImage;
    @Nullable private Action2 defaultAction;

    public CommitFilesPanel(Composite parent, FileFilterSettings searchState, ConfigStore store) {
        container = WidgetSetup.createComposite(parent);
        container.setData("miratra.border", Boolean.FALSE);

        SortGroupSettings sortState = SortGroupSettings.forGraph(store);
        // Rebuilds from the toggle or the search pass false, so the selection is only scrolled
        // into view if it was already visible.
        Runnable rebuild = () -> updateTree(false);

        filterState = new GraphFileFilter(store, rebuild);

        FileScopeToggle filterCombo = new FileScopeToggle(filterState, container);
        filterCombo.setChangeListener(menu -> sortState.populateMenu(menu));

        searchBar = new SearchBar(container, searchState, (CommitFile f) -> f.getDisplayPath(), rebuild);

        PanelParts parts = PanelParts.create(container);
        fileTree = createTree(sortState, parts.getContent());
        Composite box = parts.getContainer();

        // Only the badge rectangle is redrawn when the brush changes, not the whole table.
        focusBorder = new FocusBorder(fileTree.getControl(), pages -> {
            dragImage = pages;
            Rectangle fill = getBadgeBounds();
            fileTree.getControl().redraw(fill.x, fill.y, fill.width, fill.height, false);
        });

        fileTree.getControl().addListener(SWT.Paint, e -> {
            if (dragImage == null) {
                return;
            }

            Rectangle area = getBadgeBounds();

            e.gc.setBackground(fileTree.getControl().getBackground());
            e.gc.fillRectangle(area);

            e.gc.setForeground(ThemeColors.getBorderColor((Control) fileTree.getControl()));
            e.gc.setLineWidth(1);
            // Width and height are reduced by 1 so the one-pixel border stays inside the area that
            // was just filled; the brush is then inset by 4, matching the padding in
            // getBadgeBounds.
            e.gc.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
            dragImage.paint(area.x + 4, area.y + 4, dragImage.getHeight(), e.gc);
        });

        searchBar.attachTo(fileTree.getControl());

        // Two columns: the toggle sits in the packed left column and the search field in the fill
        // column of the same row, while the separator and the table span both columns.
        GridBuilder b = GridBuilder.create(container);
        b.noMargins();
        b.noSpacing();
        int left = b.addPackedColumn();
        int fill = b.addFillColumn();
        b.add(filterCombo.getControl(), left, b.addRow(), Alignment.FILL, Alignment.BEGIN);
        b.add(searchBar.getControl(), fill, 0);
        b.add(BorderLine.create(container), left, b.addRow(), 2, 1);
        b.add(box, left, b.addFillRow(), 2, 1, Alignment.FILL, Alignment.FILL);
    }

    public void setDefaultAction(@Nullable Action2 action) {
        defaultAction = action;
    }

    void openSelection() {
        // The default action only runs when something is selected.
        if (defaultAction != null && fileTree.getSelectedItem() != null) {
            defaultAction.run();
        }
    }

    public void addAction(Action2 action) {
        fileTree.addAction(action);
    }

    /** The files' context menu, and the action that reveals the selected files (its key stroke; in the menu when it has a label). */
    public void setRevealHandler(Action2 reveal, Action menu) {
        fileTree.addAction(reveal);
        // The reveal action is appended after a separator only when it has a label and is visible;
        // otherwise it works through its key stroke alone.
        fileTree.setMenu(sink -> {
            menu.fillMenu(sink);
            if (reveal.getText() != null && reveal.isVisible()) {
                sink.addSeparator();
                sink.add(reveal);
            }
        });
    }

    public void setFocus() {
        fileTree.getControl().setFocus();
    }

    /** Puts the focus into the field that filters the files (Edit > Filter Files). */
    public void focusSearch() {
        searchBar.getControl().setFocus();
    }

    public void addChangeListener(Runnable listener) {
        Cleanup.assertEdt();
        listeners.add(listener);
    }

    boolean hasFilter() {
        Cleanup.assertEdt();
        return filterState.isEnabled()
            || searchBar.getFilter() != null;
    }

    boolean isMergeView() {
        Cleanup.assertEdt();
        return mergeView;
    }

    public void select(Action2 item) {
        fileTree.select(item);
    }

    public void deselect(Action2 item) {
        fileTree.deselect(item);
    }

    /**
     * The sticky items are deselected after the selection is applied, so they end up unselected
     * even if the selection contains them.
     */
    public void setSelection(TreeSelection selection, Collection<? extends Action2> sticky) {
        fileTree.setSelection(selection);
        for (Action2 item : sticky) {
            fileTree.deselect(item);
        }
    }

    public void dispose() {
        container.dispose();
        // The file list is dropped after the widgets are gone, so the disposed panel no longer
        // holds the files.
        files = Collections.emptyList();
    }

    public Control getControl() {
        return container;
    }

    public void setLoading(boolean show) {
        Cleanup.assertEdt();
        loading = show;
        updateView();
    }

    public boolean matchesCommits(@Nullable ObjectReader commit1,
        @Nullable Commitish commit2, @Nullable Commitish commit3
    ) {
        Cleanup.assertEdt();
        // A disposed panel never matches; the commit is compared with CommitUtils.isSame and the
        // two refs with equals.
        return !getControl().isDisposed()
            && CommitUtils.isSame(commit, commit1)
            && Objects.equals(sourceRef, commit2)
            && Objects.equals(targetRef, commit3);
    }

    public void setCommits(@Nullable ObjectReader commit1, @Nullable Commitish commit2,
        @Nullable Commitish ref3, List<CommitFile> list, boolean flag, boolean mergeView
    ) {
        Cleanup.assertEdt();
        if (getControl().isDisposed()) {
            return;
        }

        // The merge-view flag alone also counts as a change, even when all three commits are the
        // same.
        boolean changed = !matchesCommits(commit1, commit2, ref3)
            || this.mergeView != mergeView;

        // For the same commits, only the loading state is cleared: the new list is ignored, and
        // the current table and selection stay as they are.
        if (!changed) {
            loading = false;
            updateView();
            return;
        }

        commit = commit1;
        sourceRef = commit2;
        targetRef = ref3;
        // An immutable copy, so later changes to the caller's list don't reach the panel.
        files = List.copyOf(list);
        this.mergeView = mergeView;
        loading = false;
        updateView();

        // Two refs mean a diff between commits and one means a single commit; with no second
        // argument the message stays null and the empty text falls back to the selection hint.
        emptyMessage = null;
        if (commit2 != null) {
            emptyMessage = ref3 != null
                ? "There are no file changes between both commits."
                : "This commit is empty.";
        }

        // Passing true makes the rebuild reveal the restored selection.
        updateTree(true);
    }

    public FilesSelection getSelection() {
        return new FilesSelection(fileTree.getSelectedItems(), hasFocus());
    }

    @Nullable
    public CommitFile moveSelection(int offset) {
        // With no selection, the first item is selected without being revealed, whatever the
        // offset.
        if (fileTree.getSelectedItem() == null && fileTree.getItems().size() > 0) {
            fileTree.setSelectedItems(Collections.singleton(((List<CommitFile>) fileTree.getItems()).get(0)), false);
            return (CommitFile) fileTree.getSelectedItem();
        }

        // Example: with the third item selected, an offset of -1 selects the second; with the
        // first selected, -1 gives index -1, so null is returned and the selection stays.
        CommitFile nextFile = findNeighbor(offset);
        if (nextFile != null) {
            fileTree.setSelectedItems(Collections.singleton(nextFile), true);
        }

        return nextFile;
    }

    public void refresh() {
        fileTree.refresh();
    }

    public boolean hasFocus() {
        return fileTree.getControl().isFocusControl();
    }

    private void updateTree(boolean isAutoSelect) {
        // The selection is kept as paths, not objects, and matched again against the items the
        // table holds after refiltering.
        Set<RelativePath> selectedPaths = Joiner.mapInto(
            fileTree.getSelectedItems(), (Function<CommitFile, RelativePath>) file -> file.getPath(), new HashSet<>());

        // This is read before filtering, while the table still reflects the old items.
        boolean shouldReveal = isAutoSelect || fileTree.isShowingSelection();

        applyFilter();

        Set<CommitFile> filesToSelect = new HashSet<>(selectedPaths.size());
        for (CommitFile file : (List<CommitFile>) fileTree.getItems()) {
            if (selectedPaths.contains(file.getPath())) {
                filesToSelect.add(file);
            }
        }

        applySelection(filesToSelect, shouldReveal);
    }

    private void applySelection(Set<CommitFile> files, boolean isAutoSelect) {
        // An empty set leaves the table's selection untouched, but the state update and the
        // listeners still run.
        if (files.size() > 0) {
            fileTree.setSelectedItems(files, isAutoSelect);
        }

        fileTree.updateState();
        notifyListeners();
    }

    private void applyFilter() {
        // first holds the visible files in order; second holds the files shown only because they
        // match the search.
        ChangeBatch changes = filterState.filter(files, searchBar.getFilter());
        List<CommitFile> visibleFiles = (List<CommitFile>) changes.first;
        Set<CommitFile> additionalFiles = (Set<CommitFile>) changes.second;

        fileTree.beginUpdate();
        try {
            TreeUpdater.update(visibleFiles, additionalFiles, false, fileTree);
        } finally {
            fileTree.endUpdate();
        }
    }

    private void notifyListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    @Nullable
    private CommitFile findNeighbor(int direction) {
        List<CommitFile> list = fileTree.getItems();

        // Returns null when nothing is selected or the step falls outside 0 to size − 1; it never
        // wraps around.
        int index = list.indexOf((CommitFile) fileTree.getSelectedItem());
        if (index < 0) {
            return null;
        }

        index += direction;
        if (!RangeCheck.isInRange(0L, index, list.size() - 1)) {
            return null;
        }

        return list.get(index);
    }

    private TableView createTree(SortGroupSettings model, Composite parent) {
        TableView comp = new TableView(true, parent);
        comp.setHeaderVisible(false);
        comp.setLinesVisible(false);
        comp.setStyle(new TableStyle());
        comp.setModel(new CommitFileTreeModel(this, model, comp));
        comp.setAutoExpand(5, 100);
        comp.setColumns(TreeModelBase.DEFAULT_COLUMN);
        comp.initialize();
        // Order matters: loading wins; a non-empty file list means the filter hid every file;
        // otherwise the commit's own message or the selection hint is shown.
        comp.setEmptyText((Supplier<String>) () -> {
            if (loading) return "Loading files...";
            if (!files.isEmpty()) return "No matching files.";
            return emptyMessage != null
                ? emptyMessage
                : """
                Commit files: select 1 commit
                Diff between Commits: select 2 commits""";
        });

        FileRowDescriber describer = new FileRowDescriber(this, "Files", comp);
        describer.install();

        comp.addTableListener(new FileTableListener(this, false));

        TableDragSource.install(comp, 3, DragSettings.DEFAULT);

        // Table selection and content changes reach the panel's listeners just like rebuilds do.
        Runnable change = this::notifyListeners;
        comp.addSelectionChangeListener(change);
        comp.addContentChangeListener(change);

        return comp;
    }

    private void updateView() {
        // While loading, the table is disabled and the border is activated and started; the full
        // redraw refreshes the empty text and the badge.
        fileTree.setEnabled(!loading);
        focusBorder.setActive(loading);
        if (loading) {
            focusBorder.start();
        }

        fileTree.getControl().redraw();
    }

    private Rectangle getBadgeBounds() {
        Rectangle bounds = fileTree.getControl().getClientArea();

        Brush brush = Brushes.getLoadingBrush();
        int padding = 4;
        // Example: a 16×16 loading brush with padding 4 gives a 24×24 badge; in a client area 300
        // wide starting at x 0, the badge starts at x 276.
        int width = brush.getWidth() + 2 * padding;
        int height = brush.getHeight() + 2 * padding;

        // Math.max keeps the badge from starting left of the client area: at width 10, x is max(0,
        // −14) = 0.
        return new Rectangle(Math.max(bounds.x, bounds.x + bounds.width - width), bounds.y, width, height);
    }
}
