/*
 * Holds a ref set with its branches, remotes, a limit, an excluded set and a depth, compared by
 * value. withRefs gives a copy that differs only in its refs and shares every other field with the
 * source state.
 */
package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefState {

  private final Set refs;
  private final @NotNull Set branches;
  private final Set remotes;
  private final int limit;
  private final @NotNull Set excluded;
  private final int depth;

  public static @NotNull RefState withRefs(final @NotNull RefState id, final @NotNull Set refs) {
    return new RefState(refs, id.branches, id.remotes, id.limit, id.excluded, id.depth);
  }

  public RefState(final @NotNull Set refs, final @NotNull Set branches, final @NotNull Set remotes, final int limit,
                  final @NotNull Set excluded, final int depth) {
    // Set.copyOf stores unmodifiable copies of refs, branches and remotes, and throws on a null
    // set or a null element. The excluded set is stored as passed in.
    this.refs = Set.copyOf(refs);
    this.branches = Set.copyOf(branches);
    this.remotes = Set.copyOf(remotes);
    this.excluded = excluded;
    this.limit = limit;
    this.depth = depth;
  }

  @Override
  public int hashCode() {
    return Objects.hash(refs, branches, remotes, limit, excluded, depth);
  }

  @Override
  public boolean equals(final @Nullable Object that) {
    // Requires the exact same class, so an instance of a subclass never equals a plain RefState.
    if (null == that || that.getClass() != getClass()) return false;
    final RefState state = (RefState) that;
    return Objects.equals(refs, state.refs) && Objects.equals(branches, state.branches) && Objects.equals(remotes, state.remotes) && limit == state.limit &&
             Objects.equals(excluded, state.excluded) && depth == state.depth;
  }

  public @NotNull Set getRefs() {
    return refs;
  }

  public @NotNull Set getBranches() {
    return branches;
  }

  public @NotNull Set getRemotes() {
    return remotes;
  }

  public int getLimit() {
    return limit;
  }

  public @NotNull Set getExcluded() {
    return excluded;
  }

  public int getDepth() {
    return depth;
  }

}
