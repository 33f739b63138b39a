/*
 * Shows the repository's reflog in a tree view and keeps the selection across updates. setSnapshot
 * stores the RepoModel, and refresh rebuilds the rows from its history. Intermediate entries are
 * left out unless the "Show Intermediate Commits" toggle, kept under
 * "std.reflog.showIntermediateCommits", is on. Without a parent Composite no widget is created,
 * every UI method returns early, getRefs returns RefSelection.EMPTY and getModel yields null.
 * reset drops the snapshot and disposes the widget.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReflogPanel {
  static final BooleanProp propDesc = new ReflogCommitIdsProperty();

  @Nullable
  private final TreeViewPanel graph;
  private final ConfigStore settings;
  @Nullable
  private RepoModel snapshot;
  private boolean showIntermediateCommits;

  public ReflogPanel(@NotNull DateFormatProvider dateFormatProvider, @NotNull ConfigStore settings, @Nullable Composite parent) {
    this.settings = settings;
    if (parent != null) {
      graph = new TreeViewPanel(
          new ReflogEntryFormat(dateFormatProvider),
          parent,
          (item0, item1) -> {
            // Two rows count as the same entry when they are equal or when their new commit ids
            // match.
            ReflogEntry ref0 = (ReflogEntry) item0;
            ReflogEntry ref1 = (ReflogEntry) item1;
            if (Objects.equals(ref0, ref1)) {
              return true;
            }
            if (ref0 == null || ref1 == null) {
              return false;
            }
            return ref0.getNewId().equals(ref1.getNewId());
          });
      graph.setContentSupplier(() -> "The repository's\nreflog is empty.");
    } else {
      graph = null;
    }
    showIntermediateCommits = settings.getBoolean("std.reflog.showIntermediateCommits", false);
  }

  @Nullable
  public Control getControl() {
    return graph != null ? graph.getControl() : null;
  }

  public void reset() {
    snapshot = null;
    if (graph == null) {
      return;
    }
    graph.dispose();
  }

  public void setEmptyAction(Runnable action) {
    if (graph == null) {
      return;
    }
    graph.addChangeListener(action);
  }

  void setSnapshot(@NotNull RepoModel snapshot) {
    this.snapshot = snapshot;
    refresh();
  }

  public RefSelection getRefs() {
    if (graph == null) {
      return RefSelection.EMPTY;
    }

    List<ReflogEntry> selection = graph.getSelection();
    return selection.size() > 0 ? new RefSelection(selection) : RefSelection.EMPTY;
  }

  public ReflogUi getModel() {
    return () -> {
      List<ReflogEntry> selection = graph != null ? graph.getSelection() : List.of();
      // The selection is read each time the model is asked, so the answer follows the current
      // selection: the first selected entry, or null.
      return selection.isEmpty() ? null : selection.getFirst();
    };
  }

  public ViewFilter getShowIntermediateMenu() {
    return new LazyFilter(() -> actionSink -> {
      actionSink.add(
          ToggleActions.create("Show Intermediate Commits", showIntermediateCommits, selected -> {
            // The toggle's state becomes the inverse of the value passed in. It is then persisted
            // and applied at once by refresh.
            showIntermediateCommits = !selected;
            settings.setBoolean("std.reflog.showIntermediateCommits", showIntermediateCommits);
            refresh();
          }));
    });
  }

  private void refresh() {
    if (graph == null) {
      return;
    }

    Reflog reflog = null;
    if (snapshot != null) {
      reflog = snapshot.getHistory();
    }

    // When there is no snapshot or no history, only the selection is cleared and the rows are left
    // as they were.
    if (reflog == null) {
      graph.clearSelection();
      return;
    }

    // The old visible and selected entries are read before setSelection replaces the rows.
    // SelectionKeeper then maps the old selection onto the new list through each entry's key.
    List<ReflogEntry> visibleItems = graph.getVisibleItems();
    List<ReflogEntry> selectedItems = graph.getSelection();
    List<ReflogEntry> items = reflog.getEntries().stream().filter(item -> showIntermediateCommits || !item.isIntermediate()).toList();

    Set<ReflogEntry> newSelection = SelectionKeeper.keepSelection(
        visibleItems,
        new HashSet<>(selectedItems),
        items,
        (Function<ReflogEntry, Object>) item -> item.getKey());

    graph.setSelection(items, newSelection);
  }
}
