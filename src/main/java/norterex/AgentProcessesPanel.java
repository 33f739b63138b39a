/*
 * Shows agent sessions in a headerless list and tells registered listeners when the set of chosen
 * rows changes, passing a SelectionTrigger that says why. The view's selection and focus callbacks
 * go through notifySelection, which compares against lastItems and then against selectionTracker
 * before calling listeners. Changes made by the panel itself run inside runSilently, so busyDepth
 * marks them as PROGRAMMATIC. A left click on a row that is already chosen, with nothing changed
 * since the last report, reports USER_SELECTION again.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class AgentProcessesPanel {
   @NotNull
   private final ConversationListView listView;
   @NotNull
   private final AgentSessionRenderer listController;
   @NotNull
   private final Control root;
   @NotNull
   private final List listeners = new ArrayList();
   @NotNull
   private final SessionIdSet selectionTracker = new SessionIdSet();
   @NotNull
   private List lastItems = List.of();
   // greater than zero while the panel itself changes the selection
   private int busyDepth;

   public AgentProcessesPanel(@NotNull AppContext settings, @NotNull DateFormatProvider formats, @NotNull Composite parent) {
      ListContainer container = ListContainer.wrap(parent);
      this.listView = new ConversationListView(false, container.getViewport());
      this.listView.setHeaderVisible(false);
      this.listView.setContentProvider(new ListContentProvider());
      this.listController = new AgentSessionRenderer(this.listView, formats, settings.getAgentEnvironment().getDetectorHost());
      this.listView.setLabelProvider(this.listController);
      this.listView.setRange(1, 100);
      ControlThemes.setSkinClass("gray", this.listView.getTable());
      this.root = container.getRoot();
      // Two rows count as equal when their selection() values are equal, so rebuilt row objects
      // for the same session still match.
      this.listView.setComparator((first, second) -> ((ConversationSelector)first).selection().equals(((ConversationSelector)second).selection()));
      // The same view callback serves user and code-driven changes, and busyDepth tells them
      // apart.
      this.listView.setOnSelectionChanged(() -> this.notifySelection(this.isProgrammatic() ? SelectionTrigger.PROGRAMMATIC : SelectionTrigger.USER_SELECTION, false));
      // Focus always notifies, because force skips the lastItems check; selectionTracker can still
      // suppress the call if the ids did not change.
      this.listView.setOnFocusGained(() -> this.notifySelection(SelectionTrigger.FOCUS_GAINED, true));
      // Listens for mouse-up because clicking a row that is already chosen fires no selection
      // change.
      this.listView.getTable().addListener(SWT.MouseUp, this::onTableClick);
      this.listView.setEmptyText(() -> "To start an Agent session\nuse the above button(s)\nor the Graph's context menu.");
      new AgentPanelBuilder(this, "Agent processes", this.listView, settings, formats).build();
   }

   @NotNull
   public Control getControl() {
      return this.root;
   }

   public void dispose() {
      this.root.dispose();
   }

   public void addItem(@NotNull Action2 item) {
      this.listView.addItem(item);
   }

   public void updateItems(@NotNull Action provider, @NotNull Collection actions) {
      this.listView.setInput(provider);

      for(Action2 action : (Collection<Action2>)actions) {
         this.listView.addRow(action);
      }

   }

   public void addListener2(@NotNull Consumer listener) {
      this.listeners.add(listener);
   }

   /**
    * Keeps items whose selection() is in sessionIds, in list order, with no duplicates. Resetting
    * the tracker afterwards means a later notification compares against this applied state rather
    * than reporting it as new.
    */
   public void selectItems(@NotNull List items, @NotNull Collection sessionIds) {
      HashSet idSet = new HashSet(sessionIds);
      Set toSelect = (Set)items.stream().filter(item -> idSet.contains(((ConversationSelector)item).selection())).collect(Collectors.toCollection(LinkedHashSet::new));
      this.applySelection(items, toSelect);
      this.selectionTracker.setIds(this.getItemsList());
   }

   public void refresh() {
      // The view may fire selection changes while it refreshes; runSilently makes those report as
      // PROGRAMMATIC.
      this.runSilently(this.listView::refreshItems);
      this.listView.flush();
   }

   void setActive(boolean active) {
      this.listController.setSelected(active);
   }

   /**
    * Only NewConversationSelection rows can match by id, and the first match wins. Returns false
    * without changing the selection when none matches.
    */
   public boolean selectSession(@NotNull String sessionId) {
      for(ConversationSelector item : this.listView.getItems()) {
         if (item instanceof NewConversationSelection selection) {
            if (selection.getId().equals(sessionId)) {
               this.runSilently(() -> this.listView.select(selection));
               return true;
            }
         }
      }

      return false;
   }

   @NotNull
   public List getSessions() {
      // Maps each current row to its selection() value, in row order.
      return ((List<ConversationSelector>)this.getItemsList()).stream().map(ConversationSelector::selection).toList();
   }

   public boolean isAgentSelected() {
      // False when there are no rows, because a null first item fails the instanceof test.
      return this.getFirstItem() instanceof SessionSelection;
   }

   @NotNull
   public List getSessionIds() {
      // Rows of other kinds are skipped, so the result can be shorter than getSessions().
      return ((List<?>)this.getItemsList()).stream().filter(NewConversationSelection.class::isInstance).map(NewConversationSelection.class::cast).map(NewConversationSelection::getId).toList();
   }

   @Nullable
   private ConversationSelector getFirstItem() {
      List items = this.getItemsList();
      return items.isEmpty() ? null : (ConversationSelector)items.getFirst();
   }

   @NotNull
   private List getItemsList() {
      return this.listView.getRows();
   }

   private void notifyIfChanged(@NotNull SelectionTrigger trigger) {
      if (this.selectionTracker.updateIds(this.getItemsList())) {
         this.notifyListeners(trigger);
      }
   }

   private void notifyListeners(@NotNull SelectionTrigger trigger) {
      for(Consumer listener : (List<Consumer>)this.listeners) {
         listener.accept(trigger);
      }

   }

   private void onTableClick(@NotNull Event event) {
      List items = this.getItemsList();
      ConversationSelector clicked = this.findItemAt(event);
      // Only re-announces when lastItems still equals the current rows. If the click also changed
      // the rows, the selection callback has already reported it.
      if (clicked != null && Objects.equals(this.lastItems, items)) {
         if (items.contains(clicked)) {
            this.notifyListeners(SelectionTrigger.USER_SELECTION);
            return;
         }
      }
   }

   @Nullable
   private ConversationSelector findItemAt(@NotNull Event event) {
      // Only button 1, the primary button, counts.
      if (event.button != 1) {
         return null;
      } else {
         TableItem tableItem = this.listView.getTable().getItem(new Point(event.x, event.y));
         if (tableItem == null) {
            return null;
         } else {
            int index = this.listView.getTable().indexOf(tableItem);
            // Relies on the table's item index matching the position in listView.getItems().
            return index >= 0 ? this.listView.getItems().get(index) : null;
         }
      }
   }

   private void notifySelection(@NotNull SelectionTrigger source, boolean force) {
      List items = this.getItemsList();
      // force is true only for focus gain. Otherwise identical rows to the last report end the
      // call here.
      if (force || !Objects.equals(items, this.lastItems)) {
         this.lastItems = items;
         this.notifyIfChanged(source);
      }
   }

   private void applySelection(@NotNull List selectionToApply, @NotNull Set idsToApply) {
      // Does nothing when the list and the current rows already match the request.
      if (!selectionToApply.equals(this.listView.getItems()) || !(new HashSet(this.getItemsList())).equals(idsToApply)) {
         // Read before selecting, since selecting changes the count. The view is scrolled to the
         // selection only if nothing was selected or the list has focus.
         boolean reveal = this.listView.getSelectionCount() == 0 || this.listView.isFocused();
         this.runSilently(() -> {
            // If selectRows returns false, falls back to selecting by id.
            if (!this.listView.selectRows(selectionToApply, false, true, idsToApply)) {
               this.listView.selectIds(idsToApply, reveal);
            }

         });
         // Records the rows just applied, so the next selection callback finds no change and does
         // not report again.
         this.lastItems = this.getItemsList();
         this.listController.updateRunningState();
      }
   }

   private boolean isProgrammatic() {
      return this.busyDepth > 0;
   }

   /**
    * A counter rather than a flag, so nested calls stay silent. The finally block lowers it even
    * if the action throws.
    */
   private void runSilently(@NotNull Runnable action) {
      ++this.busyDepth;

      try {
         action.run();
      } finally {
         --this.busyDepth;
      }

   }
}
