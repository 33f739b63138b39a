/*
 * Shows the history graph for file rows, with each row wrapped in a HistoryRowModel for diffing.
 * The base class calls the Object-typed overrides at the bottom, which cast to HistoryRow and
 * delegate to the row-typed helpers. Stepping between rows is left to a CommitFilesPanel supplied
 * through setRowSource. updateSelection scrolls to the first newly selected row only when it
 * differs from the row already shown, and clears the view when the selection becomes empty.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryGraphView extends GraphViewBase {
   private CommitFilesPanel rowSource;

   public HistoryGraphView(
      @NotNull ViewSession session,
      @NotNull ToolContext toolContext,
      @NotNull Repository repository,
      @NotNull SelectionSource selectionSource,
      RowFilter rowFilter,
      @NotNull ErrorReporter errorReporter,
      Toolbar toolbar,
      @NotNull ActionList2 actions,
      ConfigStore configStore,
      @NotNull SubmoduleDeps submoduleDeps,
      @NotNull DateFormatProvider dateFormatProvider,
      ResourceSet resources,
      EventBus eventBus,
      Composite parent
   ) {
      super(session, toolContext, repository, selectionSource, rowFilter, errorReporter, toolbar, actions, configStore, submoduleDeps, false, dateFormatProvider, resources, eventBus, parent);
   }

   @NotNull
   protected RelativePath getCommit(@NotNull HistoryRow row) {
      return row.getPath();
   }

   @NotNull
   protected ObjectReader getRevision(@NotNull HistoryRow row) {
      return row.getReader();
   }

   protected void bindRow(@NotNull HistoryRow row, @NotNull HistoryRowModel model) {
   }

   @Override
   protected boolean matchesSelection(TreeKey key) {
      HistoryRow selectedRow = (HistoryRow)this.getSelectedRow();
      // A key matches only when a row is selected and its path equals the key's key object.
      return selectedRow != null && selectedRow.getPath().equals(key.getKey());
   }

   @Override
   protected boolean canCompact() {
      return false;
   }

   @Nullable
   @Override
   protected HistoryRow getRow(int offset) {
      // Requires setRowSource to have been called; the offset is handed to the panel, which
      // decides which row becomes current.
      return this.rowSource.moveSelection(offset);
   }

   @NotNull
   protected ChangeSource createRowModel(@NotNull HistoryRow row) {
      return new HistoryRowModel(row, this.dateFormatProvider);
   }

   protected boolean checkRowVisible(@NotNull HistoryRow row) {
      // Always false, so isRowVisible reports no row as visible.
      return false;
   }

   @Override
   protected void onRefresh() {
   }

   public void setRowSource(CommitFilesPanel source) {
      this.rowSource = source;
   }

   public void updateSelection(@NotNull CommitSelection commits) {
      HistoryRow currentFirst = (HistoryRow)this.getSelectedRow();
      HistoryRow newFirst = commits.getFirst();
      // Two rows count as the same when their readers match by Comparisons.isSame and their paths
      // and commit slots are equal; two nulls also match. Example: with nothing shown and an empty
      // selection, currentSame is true, so the view only reacts if isDirty reports leftover
      // content.
      boolean currentSame = Comparisons.isSame(
            currentFirst != null ? currentFirst.getReader() : null, newFirst != null ? newFirst.getReader() : null
         )
         && Objects.equals(currentFirst != null ? currentFirst.getPath() : null, newFirst != null ? newFirst.getPath() : null)
         && Objects.equals(currentFirst != null ? currentFirst.getCommitSlot() : null, newFirst != null ? newFirst.getCommitSlot() : null);
      // an unchanged row needs no update unless an empty selection still has something shown
      if (!currentSame || newFirst == null && this.isDirty()) {
         if (newFirst == null) {
            this.clearSelection();
         } else {
            // A changed, non-empty selection scrolls so that the first change of the new row is in
            // view.
            this.scrollTo(newFirst, ScrollTarget.TO_FIRST_CHANGE);
         }
      }
   }

   @Override
   protected boolean isRowVisible(@NotNull Object row) {
      return this.checkRowVisible((HistoryRow)row);
   }

   @Override
   protected void bindRowItem(@NotNull Object row, @NotNull Object model) {
      // The model must be a HistoryRowModel, which is what createRowModelItem produces for these
      // rows.
      this.bindRow((HistoryRow)row, (HistoryRowModel)model);
   }

   @NotNull
   @Override
   protected ChangeSource createRowModelItem(@NotNull Object row) {
      return this.createRowModel((HistoryRow)row);
   }

   @NotNull
   @Override
   protected ObjectReader getRevisionItem(@NotNull Object row) {
      return this.getRevision((HistoryRow)row);
   }

   @NotNull
   @Override
   protected RelativePath getCommitItem(@NotNull Object row) {
      return this.getCommit((HistoryRow)row);
   }
}
