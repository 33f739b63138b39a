/*
 * Bundles a graph seed source, three ref entries, ancestors, an optional filter and view state
 * into one holder whose fields are set once. isIncomplete checks the three entries in turn and
 * reports true as soon as one lacks a layout or has commits that GraphLayout2.isClosed rejects.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RefSources {

  private final @NotNull GraphSeeds source;
  private final @NotNull RefEntry first, second, third;
  private final @NotNull CommitSetFactory ancestors;
  private final @Nullable TreeStateProvider filter;
  private final @NotNull RepositoryViewState context;

  public RefSources(final @NotNull GraphSeeds source, final @NotNull RefEntry first, final @NotNull RefEntry second,
                    final @NotNull RefEntry third, final @NotNull CommitSetFactory ancestors,
                    final @Nullable TreeStateProvider filter, final @NotNull RepositoryViewState context) {
    this.source = source;
    this.first = first;
    this.second = second;
    this.third = third;
    this.ancestors = ancestors;
    this.filter = filter;
    this.context = context;
  }

  public @NotNull GraphSeeds getSource() {
    return source;
  }

  public @NotNull RefEntry getFirst() {
    return first;
  }

  public @NotNull RefEntry getSecond() {
    return second;
  }

  public @NotNull RefEntry getThird() {
    return third;
  }

  public @NotNull CommitSetFactory getAncestors() {
    return ancestors;
  }

  public @Nullable TreeStateProvider getFilter() {
    return filter;
  }

  public @NotNull RepositoryViewState getContext() {
    return context;
  }

  /**
   * @return true if any of the three entries is not resolved or is dangling.
   */
  public boolean isIncomplete() {
    // The check short-circuits from left to right, so second and third are not examined once first
    // is incomplete.
    return isIncompleteRef(first) || isIncompleteRef(second) || isIncompleteRef(third);
  }

  private boolean isIncompleteRef(final @NotNull RefEntry ref) {
    // An entry without a layout counts as incomplete before its commits are looked at. The commit
    // check runs only when hasLayout is true.
    return !ref.ref.hasLayout() || !GraphLayout2.isClosed(ref.ref.getCommits());
  }

}
