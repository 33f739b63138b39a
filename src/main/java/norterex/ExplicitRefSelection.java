/*
 * Selects a fixed set of refs and reports only those that also appear in the current snapshot's
 * map. It always uses the default ancestor factory and default mode, never narrows, and never
 * includes stashes.
 */
package norterex;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A selection of an explicitly given set of refs.
 */
class ExplicitRefSelection extends RefSelection2 {

  final @NotNull Set refs;

  public ExplicitRefSelection(final @NotNull Set refs, final @Nullable TreeStateProvider filter,
                                   final @Nullable Reveal focus) {
    super(CommitSetFactory.DEFAULT, filter, focus, Mode.DEFAULT);
    this.refs = refs;
  }

  @Override
  public Set computeRefs(final @NotNull ConversationRef conversation, final @NotNull GraphData refSnapshot,
                         final @NotNull TrackingInfo seed, final @NotNull UiState sections) {
    // The copy keeps retainAll from changing the stored set. For example, refs {a, b} against
    // snapshot keys {b, c} gives {b}.
    final HashSet intersection = new HashSet<>(refs);
    intersection.retainAll(refSnapshot.getMap().keySet());
    return intersection;
  }

  @Override
  public RefSelection2 narrow(final @NotNull GraphData repository, final @NotNull GraphData refSnapshot,
                              final @NotNull TrackingInfo seed, final @NotNull UiState sections) {
    // The same instance is returned whatever the arguments, so the focus is kept.
    return this;
  }

  @Override
  public boolean includesStashes() {
    return false;
  }

  @Override
  public int hashCode() {
    // The base hash includes the focus, so two selections with equal refs but different focus
    // usually hash apart.
    return super.hashCode() ^ refs.hashCode();
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    // Adds the refs to the base equality, which also compares the focus.
    // RefSelection2.sameSelection compares the refs but ignores the focus.
    return o instanceof ExplicitRefSelection ref
             ? super.equals(ref) && Objects.equals(this.refs, ref.refs)
             : false;
  }

  @Override
  public String toString() {
    return "(refs=" + refs.size() + ";reveal=" + getFocus() + ';' + RefSelection2.describe(this) + ')';
  }


}
