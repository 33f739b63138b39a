/*
 * Lets the rows of a tree view panel's table start drags and accept drops. create builds one
 * handler and installs it on the panel's viewer as both drag source and drop target, so a single
 * instance holds the hover state for both roles. createPreview turns the dragged elements into
 * drag items through the resolver. locateDrop and drop both go through resolveDropState, which
 * maps the row index to a target and asks the executor which dragged items apply to it. reset
 * clears the hover that locateDrop tracks.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DragTargetHandler implements TableDragDelegate, DropHandler {
  /**
   * Shared result with no items and no target; locateDrop turns it into -1 and drop into a no-op.
   */
  private static final ChangeBatch EMPTY_RESULT =
      new ChangeBatch(List.of(), null);

  @NotNull
  private final TreeViewPanel source;
  @NotNull
  private final Function itemResolver;
  @NotNull
  private final ItemExecutor itemExecutor;
  @NotNull
  private final Consumer commandConsumer;
  @NotNull
  private final StateProvider stateProvider;
  @NotNull
  private final CommandState commandState;
  /**
   * Last pointer position seen over a valid target; null means no hover timer is running.
   */
  @Nullable
  private Point hoverPoint;
  /**
   * Time from System.currentTimeMillis() when hoverPoint was set; it only matters while hoverPoint
   * is non-null.
   */
  private long hoverStartTime;

  static void create(@NotNull TreeViewPanel view,
                     @NotNull Function itemResolver,
                     @NotNull ItemExecutor itemExecutor,
                     @NotNull Consumer commandConsumer,
                     @NotNull StateProvider stateProvider,
                     @NotNull CommandState commandState) {
    DragTargetHandler handler =
        new DragTargetHandler(view, itemResolver, itemExecutor, commandConsumer, stateProvider, commandState);
    TableDragSource.install(view.getViewer(), 2, handler);
    TableDropTarget.install(view.getViewer(), handler, false);
  }

  private DragTargetHandler(@NotNull TreeViewPanel source,
                            @NotNull Function itemResolver,
                            @NotNull ItemExecutor itemExecutor,
                            @NotNull Consumer commandConsumer,
                            @NotNull StateProvider stateProvider,
                            @NotNull CommandState commandState) {
    this.source = source;
    this.itemResolver = itemResolver;
    this.itemExecutor = itemExecutor;
    this.commandConsumer = commandConsumer;
    this.stateProvider = stateProvider;
    this.commandState = commandState;
  }

  @Override
  public boolean isDraggable(Table table, int index) {
    // Every row may start a drag; createPreview decides whether anything is actually carried.
    return true;
  }

  @Override
  @NotNull
  public DragPreview createPreview(List elements, int index) {
    ArrayList items = new ArrayList();

    for(Object item : elements) {
      DragItem dragItem = this.toDragItem(item);
      // One element that can't be converted cancels the whole preview, so a partial selection is
      // never dragged.
      if (dragItem == null) {
        return DragPreview.EMPTY;
      }

      items.add(dragItem);
    }

    // An empty element list also gives the empty preview.
    return items.isEmpty() ? DragPreview.EMPTY : DragPreview.of(items);
  }

  @Override
  @Nullable
  public DragTransferHandler findTransferHandler() {
    return null;
  }

  @Override
  public int locateDrop(@NotNull List items, int index, int x, int y) {
    ChangeBatch result = this.resolveDropState(items, index);
    // The batch holds the applicable items in first and the target in second.
    DragTarget target = (DragTarget) result.second;
    if (target != null) {
      // Hovering at the same point for more than 300 ms passes the target's command on once.
      if (this.hoverPoint != null && this.hoverPoint.x == x && this.hoverPoint.y == y) {
        if (System.currentTimeMillis() - this.hoverStartTime > 300L) {
          // Clearing the point makes the next event at the same spot start a new timer, so the
          // command fires once per 300 ms dwell. Example: events at (10,20) at 0, 350 and 400 ms
          // fire on the second event, and the third starts timing again.
          this.hoverPoint = null;
          this.commandConsumer.accept(target.getCommand());
        }
      } else {
        this.hoverPoint = new Point(x, y);
        this.hoverStartTime = System.currentTimeMillis();
      }
    } else {
      // A row that is not a target ends any hover in progress.
      this.hoverPoint = null;
    }

    // 0 means at least one dragged item applies; -1 rejects the drop.
    return ((List) result.first).isEmpty() ? -1 : 0;
  }

  @Override
  public void reset() {
    this.hoverPoint = null;
  }

  @Override
  public void drop(@NotNull List items, int index, int detail) {
    // The state is resolved again here instead of reusing locateDrop's answer, so changes made
    // since the last hover are seen.
    List droppable = (List) this.resolveDropState(items, index).first;
    if (!droppable.isEmpty()) {
      this.itemExecutor.execute(droppable);
    }
  }

  @NotNull
  private ChangeBatch resolveDropState(@NotNull List items, int index) {
    // While a command is running nothing is droppable.
    if (this.commandState.isProcessingCommand()) {
      return EMPTY_RESULT;
    } else {
      ViewState state = this.stateProvider.getViewState();
      if (state.event == null || state.details == null) {
        return EMPTY_RESULT;
      } else {
        List visibleItems = this.source.getVisibleItems();
        // An index outside the visible rows, such as -1, yields the empty result.
        if (index >= 0 && index < visibleItems.size()) {
          DragTarget target = this.toDragTarget(visibleItems.get(index));
          if (target == null) {
            return EMPTY_RESULT;
          } else {
            // Applicability depends on the current event and details as well as the target.
            List droppable = this.itemExecutor.filterApplicable(items, target, state.event, state.details);
            return new ChangeBatch(droppable, target);
          }
        } else {
          return EMPTY_RESULT;
        }
      }
    }
  }

  @Nullable
  private DragItem toDragItem(@NotNull Object item) {
    RefItem ref = (RefItem)this.itemResolver.apply(item);
    ConversationRef repository = this.shownRepository();
    // A ref becomes a drag item only when a repository is shown and the executor accepts the ref.
    if (ref != null && repository != null && this.itemExecutor.accepts(ref.getRef())) {
      // A HeadRef becomes a special item that carries no repository or ref.
      if (ref instanceof HeadRef) {
        return DragItemFactory.createSpecial(BranchStatus.DEFAULT);
      } else {
        return DragItemFactory.create(repository, ref.getRef(), BranchStatus.DEFAULT);
      }
    } else {
      return null;
    }
  }

  @Nullable
  private DragTarget toDragTarget(@NotNull Object item) {
    RefItem ref = (RefItem)this.itemResolver.apply(item);
    ConversationRef repository = this.shownRepository();
    if (ref == null || repository == null) {
      return null;
    } else {
      // No accepts check is made here; applicability is filtered later against the dragged items.
      // The target records whether the ref is current and its commit id.
      return new DragTarget(repository, ref.getRef(), BranchStatus.DEFAULT, CurrentBranchUtil.isCurrent(ref), ref.getCommitId());
    }
  }

  // the repository of the active tab, whose panes the drag is in
  @Nullable
  private ConversationRef shownRepository() {
    // Null when the view state has no event, which makes both conversions return null.
    RepoEvent event = this.stateProvider.getViewState().event;
    return event != null ? event.getRepository() : null;
  }
}
