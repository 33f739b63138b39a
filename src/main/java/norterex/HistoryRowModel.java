/*
 * Adapts one history graph row to ChangeSource so that the row's file can be compared between the
 * row's own commit and a comparison commit. findRefKey picks the comparison commit: the row's
 * alternate commit, or, for a merge row without one, its first parent. findRefPair pairs that
 * commit with a path. findStatus, createHunk, listHunks and createEmptyState all use the row's
 * commit as one side and the comparison commit as the other. Each wraps RepositoryException in
 * IOException, and applying changes in either direction always throws.
 */
package norterex;

import java.io.IOException;
import java.text.DateFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HistoryRowModel implements ChangeSource {
   private final HistoryRow row;
   private final DateFormatProvider dateFormatProvider;

   public HistoryRowModel(@NotNull HistoryRow row, @NotNull DateFormatProvider dateFormatProvider) {
      this.row = row;
      this.dateFormatProvider = dateFormatProvider;
   }

   @Override
   public ObjectReader getFileSystem() {
      return this.row.getReader();
   }

   @Override
   public RelativePath getPath() {
      return this.row.getPath();
   }

   /**
    * getState and getOwner both return the row itself, so the row object is what identifies this
    * model's state and owner.
    */
   @Override
   public Object getState() {
      return this.row;
   }

   @Override
   public Object getOwner() {
      return this.row;
   }

   @Nullable
   @Override
   public GitlinkEntry findGitlink(Repository7 ref) {
      // No hunk is ever located for a row; callers always get null.
      return null;
   }

   @Nullable
   @Override
   public WorkTreePair findStatus(CatFilterAccess catFiles) throws IOException {
      try {
         RelativePath path = this.row.getPath();
         CommitHandle ref = this.row.getCommitSlot().getRef();
         ObjectReader reader = this.row.getReader();
         // The head side is built from the row's own commit; the cast assumes the slot's ref is a
         // CommitHandle.
         WorkTreeState headKey = WorkTreeState.forStagedPath(path, reader, FileSource.of(new CommitIdRef(ref.getCommitId())), catFiles);
         Translator changeKey = findRefPair(this.row);
         // Without a comparison commit the working side is built with a null snapshot instead of
         // failing here.
         WorkTreeState workingKey = WorkTreeState.forStagedPath(path, reader, changeKey != null ? FileSource.of(new CommitIdRef(changeKey.getCommitId())) : null, catFiles);
         // pairOf receives the comparison side first and the row's commit side second.
         return WorkTreeState.pairOf(workingKey, headKey);
      } catch (RepositoryException e) {
         throw new IOException(e);
      }
   }

   @Override
   public StageHunk createHunk(CatFilterAccess catFiles, boolean opaque, boolean secret) throws IOException {
      try {
         DateFormat formatter = this.dateFormatProvider.getContext().getDateFormat();
         CommitHandle headHandle = this.row.getCommitSlot().getRef();
         RelativePath path = this.row.getPath();
         LfsBlob left = ConflictFileLoader.openBlob(catFiles, path, FileSource.of(new CommitIdRef(headHandle.getCommitId())), formatter);
         Translator changeKey = findRefPair(this.row);
         // The right side is loaded under the comparison path rather than the row's path, and
         // stays null when there is no comparison commit.
         LfsBlob right = changeKey != null ? ConflictFileLoader.openBlob(catFiles, changeKey.getPath(), FileSource.of(new CommitIdRef(changeKey.getCommitId())), formatter) : null;
         // The comparison path is passed when a pair exists, otherwise the row's path; the row's
         // path is always passed last.
         return new StageHunk(right, left, false, false, false, secret, catFiles, changeKey != null ? changeKey.getPath() : path, path);
      } catch (RepositoryException e) {
         throw new IOException(e);
      }
   }

   @NotNull
   @Override
   public List listHunks(@NotNull CatFilterAccess catFiles) throws IOException {
      // Hunks run from the comparison commit, which may be null for a merge row with no parents
      // and no alternate, to the row's commit.
      return HunkCollector.collectHunksBetween(catFiles, findRefKey(this.row), commitIdOf(this.row));
   }

   @Override
   public void apply(@NotNull ItemList items, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter colorScheme, @NotNull Repository7 ref) {
      throw new BootstrapException();
   }

   @Override
   public void applyReverse(@NotNull ItemList items, @NotNull WriterFactory writerFactory, @NotNull LineSeparatorWriter colorScheme, @NotNull Repository7 ref) {
      throw new BootstrapException();
   }

   @NotNull
   @Override
   public ChangeSpec createEmptyState() {
      // The empty state describes a commit-to-commit comparison with the same two ends that
      // listHunks uses.
      return new ChangeSpec(this.getFileSystem().getPath(), ComparisonSource.COMMITS, findRefKey(this.row), commitIdOf(this.row), null);
   }

   private static CommitId commitIdOf(@NotNull HistoryRow row) {
      return row.getCommitSlot().getRef().getCommitId();
   }

   @Nullable
   private static Translator findRefPair(@NotNull HistoryRow row) {
      PathSource newPathSource = row.getPathSource();
      // The path comes from the row's path source when there is one, otherwise from the row's own
      // path.
      RelativePath newPath = newPathSource != null ? newPathSource.getPath() : row.getPath();
      CommitId oldRef = findRefKey(row);
      return oldRef != null ? new Translator(oldRef, newPath) : null;
   }

   @Nullable
   private static CommitId findRefKey(@NotNull HistoryRow row) {
      CommitHandle commitSlot = row.getCommitSlot().getAlternate();
      // Example: a merge row with parents [A, B] and no alternate yields A; with no parents and no
      // alternate it yields null; with an alternate C it yields C.
      if (row instanceof MergeNode) {
         // merge rows fall back to their first parent when no alternate commit is set
         MergeNode mergeNode = (MergeNode)row;
         List parents = mergeNode.getParents();
         CommitId firstParent = parents.size() > 0 ? (CommitId)parents.getFirst() : null;
         return commitSlot != null ? commitSlot.getCommitId() : firstParent;
      } else {
         // Non-merge rows have no fallback, so their alternate goes through Check.notNull and is
         // expected to be set.
         return Check.notNull(commitSlot).getCommitId();
      }
   }
}
