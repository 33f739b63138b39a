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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeViewPanel {

  private final Control control;
  private final TableView treeViewer;
  private final List<Runnable> listeners = new ArrayList();
  private @NotNull List<?> selection;
  private boolean keyDown;
  private boolean pendingSelect;
  private boolean buttonDown;

  public TreeViewPanel(TreeContentProvider tree, Composite parent, SkinService skinService) {
    ScrolledArea scrolled = ScrolledArea.create(parent);
    this.treeViewer = new TableView(false, scrolled.getContent());
    this.treeViewer.setHeaderVisible(false);
    this.treeViewer.setColumnLayout(new ColumnLayout());
    this.treeViewer.setContentProvider(tree);
    this.treeViewer.setColumnWeight(1, 100);
    ControlThemes.setSkinClass("gray", this.treeViewer.getTableControl());
    this.treeViewer.setSkinService(skinService);
    this.control = scrolled.getControl();
    this.selection = List.of();

    this.treeViewer.addSelectionListener(() -> {
      pendingSelect = true;
    });

    this.treeViewer.addFocusItemListener(() -> {
      if (keyDown) {
        updateSelection(false);
      }
    });

    Control tree2 = this.treeViewer.getControl();
    if (Platform.isMac()) {
      tree2.addListener(SWT.MouseDown, e -> {
        // A plain left click selects the item under the cursor right away.
        if (e.button == 1 && (e.stateMask & (SWT.MOD1 | SWT.MOD2)) == 0) {
          ScanResult info = this.treeViewer.getItemAt(new Point(e.x, e.y));
          if (info == null) return;
          keyDown = false;
          this.treeViewer.select(info.item);
        }
      });
    }
    tree2.addListener(SWT.FocusOut, e -> buttonDown = false);
    tree2.addListener(SWT.MouseDown, (e) -> {
      buttonDown = true;
    });
    tree2.addListener(SWT.MouseUp, e -> {
      if (buttonDown) {
        updateSelection(true);
      }
      buttonDown = false;
    });
    tree2.addListener(SWT.KeyDown, e -> keyDown = true);
    tree2.addListener(SWT.KeyUp, e -> {
      keyDown = false;
      if (pendingSelect) {
        updateSelection(false);
      }
    });
  }

  public Control getControl() {
    return control;
  }

  public TableView getViewer() {
    return treeViewer;
  }

  public void applyFilter(@NotNull Action2 source) {
    treeViewer.setAction(source);
  }

  public void setModel(@NotNull Action model) {
    treeViewer.setActionAdapter(new ActionAdapter(this, model));
  }

  public void dispose() {
    control.dispose();
  }

  public void addChangeListener(Runnable listener) {
    listeners.add(listener);
  }

  public void bindSelectionSource(@NotNull Function selectionSource) {
    QuickSearch.install(treeViewer, selectionSource, true, this::selectAndUpdate);
  }

  public List getVisibleItems() {
      return treeViewer.getItems();
  }

  public List<?> getSelection() {
    return selection;
  }

  public void clearSelection() {
    treeViewer.setSelectedItems(Collections.emptyList());
    selection = Collections.emptyList();
  }

  public void setSelection(List items, Set toSelect) {
    if (items.equals(treeViewer.getItems()) && new HashSet(treeViewer.getSelectedItems()).equals(toSelect)) return;
    boolean reveal = (treeViewer.getItemCount() == 0) || treeViewer.isSelectionVisible();
    if (!treeViewer.setItems(items, false, true, toSelect)) {
      treeViewer.setSelection(toSelect, reveal);
    }
    selection = treeViewer.getSelectedItems();
  }

  public int getSelectionCount() {
    return selection.size();
  }

  public void refresh() {
    treeViewer.refreshItems();
    treeViewer.redraw();
    updateSelection(false);
  }

  public void revealItem(@Nullable Object object) {
    treeViewer.select(object);
  }

  public void reload() {
    treeViewer.reload();
  }

  public void addItems(Collection items) {
    for (Action2 item : (Collection<Action2>) items) {
      treeViewer.addAction(item);
    }
  }

  public void setContentSupplier(Supplier supplier){
    treeViewer.setContentSupplier(supplier);

  }

  public void resetView() {
      treeViewer.reset();
  }

  public boolean hasFocus() {
    return treeViewer.getTableControl().isFocusControl();
  }

  private void selectAndUpdate(@Nullable Object item) {
    treeViewer.select(item);
    updateSelection(false);
  }

  private void updateSelection(boolean force) {
    keyDown = false;
    pendingSelect = false;
    List<?> newSelection = treeViewer.getSelectedItems();
    if (!force && Objects.equals(newSelection, selection)) return;
    selection = newSelection;
    for (Runnable listener : listeners) {
      listener.run();
    }
  }
}
