/*
 * Wraps a TableView in its own composite and keeps a cached copy of the selected items. Registered
 * listeners run only when that selection is committed and has changed, or when a mouse click
 * forces it. Mouse and keyboard events decide when a commit happens: on key-up if the viewer's
 * selection changed during the key press, on focus moves while a key is down, on menu detection,
 * and on mouse-up after a press. setSelection and clearSelection replace the cache without
 * notifying listeners.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeViewPanel<T> {

  private final Control control;
  private final TableView treeViewer;
  private final List<Runnable> listeners = new ArrayList();
  /**
   * Never null; starts empty and is replaced rather than mutated.
   */
  private @NotNull List<T> selection;
  private boolean keyDown;
  private boolean pendingSelect;
  private boolean buttonDown;

  public TreeViewPanel(ColumnRenderer<T> tree, Composite parent, BiPredicate<T, T> skinService) {
    Composite scrolled = WidgetSetup.createComposite(parent);
    this.treeViewer = new TableView(false, scrolled);
    this.treeViewer.setHeaderVisible(false);
    this.treeViewer.setContentProvider(tree);
    this.treeViewer.initialize();
    ControlThemes.setSkinClass("gray", this.treeViewer.getControl());
    this.treeViewer.setSkinService(skinService);
    this.control = scrolled;
    this.selection = List.of();

    this.treeViewer.addSelectionChangeListener(() -> {
      // Only marks the change; the commit waits for key-up, a focus move, a context menu or
      // mouse-up.
      pendingSelect = true;
    });

    this.treeViewer.addFocusItemListener(() -> {
      if (keyDown) {
        updateSelection(false);
      }
    });

    Control tree2 = this.treeViewer.getControl();
    // On macOS, a plain left press with no MOD1/MOD2 modifier selects the row under the cursor at
    // once, and a press on empty space does nothing.
    if (Platform.isMac()) {
      tree2.addListener(SWT.MouseDown, e -> {
        // A plain left click selects the item under the cursor right away.
        if (e.button == 1 && (e.stateMask & (SWT.MOD1 | SWT.MOD2)) == 0) {
          TableItem info = this.treeViewer.getControl().getItem(new Point(e.x, e.y));
          if (info == null) return;
          keyDown = false;
          this.treeViewer.select(info.getData());
        }
      });
    }
    // Losing focus cancels a press, so a later mouse-up does not force a commit.
    tree2.addListener(SWT.FocusOut, e -> buttonDown = false);
    tree2.addListener(SWT.MouseDown, (e) -> {
      buttonDown = true;
    });
    // the context menu (added later) is filled for the row the right click selected
    tree2.addListener(SWT.MenuDetect, e -> updateSelection(false));
    tree2.addListener(SWT.MouseUp, e -> {
      if (buttonDown) {
        // A forced commit notifies even when the selection is unchanged, for example when the
        // already selected row is clicked again.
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
    treeViewer.addTableListener(e -> source.run());
  }

  public void setModel(@NotNull Action model) {
    treeViewer.setMenu(model);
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

  public List<T> getVisibleItems() {
      return treeViewer.getItems();
  }

  public List<T> getSelection() {
    return selection;
  }

  public void clearSelection() {
    treeViewer.setSelectedItems(Collections.emptySet(), false);
    selection = Collections.emptyList();
  }

  public void setSelection(List items, Set toSelect) {
    // Nothing is done when the item list is equal and the selected items match as a set, ignoring
    // order.
    if (items.equals(treeViewer.getItems()) && new HashSet(treeViewer.getSelectedItems()).equals(toSelect)) return;
    // The selection is scrolled into view only for an empty table or when the current selection is
    // already showing.
    boolean reveal = (treeViewer.getRowCount() == 0) || treeViewer.isShowingSelection();
    treeViewer.setInput(items, Set.of());
    treeViewer.setSelectedItems(toSelect, reveal);
    // The cache takes the viewer's actual selection, which may differ from toSelect, and listeners
    // are not notified.
    selection = treeViewer.getSelectedItems();
  }

  public int getSelectionCount() {
    return selection.size();
  }

  public void refresh() {
    treeViewer.refresh();
    treeViewer.updateState();
    // Commits the selection after the refresh, notifying only if it changed.
    updateSelection(false);
  }

  public void revealItem(@Nullable Object object) {
    // Selects in the viewer only; the cached selection catches up on the next commit.
    treeViewer.select(object);
  }

  public void reload() {
    treeViewer.refresh();
  }

  public void addItems(Collection items) {
    for (Action2 item : (Collection<Action2>) items) {
      treeViewer.addAction(item);
    }
  }

  public void setContentSupplier(Supplier supplier){
    treeViewer.setEmptyText(supplier);

  }

  public void resetView() {
      treeViewer.reset();
  }

  public boolean hasFocus() {
    return treeViewer.getControl().isFocusControl();
  }

  private void selectAndUpdate(@Nullable Object item) {
    treeViewer.select(item);
    updateSelection(false);
  }

  private void updateSelection(boolean force) {
    // Every commit clears both pending flags before comparing.
    keyDown = false;
    pendingSelect = false;
    List<T> newSelection = treeViewer.getSelectedItems();
    // Without force, an equal selection list ends the commit without notifying.
    if (!force && Objects.equals(newSelection, selection)) return;
    selection = newSelection;
    for (Runnable listener : listeners) {
      listener.run();
    }
  }
}
