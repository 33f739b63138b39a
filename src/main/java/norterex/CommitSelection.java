/*
 * Holds an immutable, ordered selection of graph rows together with an inverted flag, and EMPTY is
 * a shared empty instance. The first row and the labels are derived on demand, each label made
 * with RefKinds.wt.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CommitSelection {
   public static final CommitSelection EMPTY = new CommitSelection(Collections.emptyList(), false);
   private final List entries;
   private final boolean inverted;

   public CommitSelection(List list, boolean inverted) {
      // List.copyOf makes an unmodifiable copy that later changes to the caller's list cannot
      // affect, and it throws on null elements.
      this.entries = List.copyOf(list);
      this.inverted = inverted;
   }

   /** The selection of a commit's row; empty without a commit. */
   @NotNull
   public static CommitSelection of(@Nullable CommitId commit) {
      if (commit == null) {
         return EMPTY;
      }
      final GraphNode2 node = new GraphNode2(commit);
      return new CommitSelection(List.of((GraphRow) () -> node), false);
   }

   public int size() {
      return this.entries.size();
   }

   @NotNull
   public List getEntries() {
      return this.entries;
   }

   @Nullable
   public GraphRow getFirst() {
      // Returns null for an empty selection rather than throwing.
      return (GraphRow)Joiner.firstOrNull((Iterable)this.entries);
   }

   public boolean isSingle() {
      return this.entries.size() == 1;
   }

   @Nullable
   public RefDescriptor getFirstLabel() {
      GraphRow commit = this.getFirst();
      return commit != null ? RefDescriptor.of(commit, RefKinds.wt) : null;
   }

   @NotNull
   public List getLabels() {
      // Builds one label per row in selection order, producing a new list on every call.
      List labels = (List)this.entries
         .stream()
         .map(commit -> RefDescriptor.of((GraphRow)commit, RefKinds.wt))
         .collect(Collectors.toList());
      return labels;
   }

   public boolean isInverted() {
      return this.inverted;
   }
}
