/*
 * A focus on a single commit. It names no refs through emptyRefs, and it resolves to that commit's
 * key only when the status provider finds the commit.
 */
package norterex;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleRefSelection extends Reveal {

  private final CommitId ref;

  public SingleRefSelection(final @NotNull CommitId ref, final @NotNull Set other, boolean includeStashes) {
    super(other, includeStashes);
    this.ref = ref;
  }

  @Override
  public @NotNull Set emptyRefs() {
    return Set.of();
  }

  @Override
  public @NotNull Set resolveRefs(final @NotNull RepositoryViewState state) {
    // lookup is called with false. A non-null result gives a one-element set with the commit's
    // key; null gives an empty set.
    return state.statusProvider.lookup(ref, false) != null
             ? Collections.singleton(new CommitKey(ref))
             : Collections.emptySet();
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ ref.hashCode();
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    // The pattern variable ref is the other selection, not the field. Both the commit and the base
    // state must match.
    return o instanceof SingleRefSelection ref
             ? Objects.equals(this.ref, ref.ref) && super.equals(o)
             : false;
  }

}
