/*
 * Base of the ref selections: it holds the ancestor factory, an optional filter, an optional focus
 * and a mode, and offers factories for the scoped and explicit kinds. Callers get a selection from
 * createForScope, createWithExclusions or createExplicit. They then ask it for refs with
 * computeRefs and may swap it for the result of narrow. Both equality and sameSelection compare
 * ancestors by their key and filters by their root partition, not by the objects themselves.
 */
package norterex;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RefSelection2 {

  private final @NotNull CommitSetFactory ancestors;
  private final @Nullable TreeStateProvider filter;
  private final @Nullable Reveal focus;
  private final @NotNull Mode kind;

  public abstract Set computeRefs(final @NotNull ConversationRef conversation, final @NotNull GraphData refSnapshot,
                                  final @NotNull TrackingInfo inputs, final @NotNull UiState entries);
  public abstract RefSelection2 narrow(final @NotNull GraphData repository, final @NotNull GraphData refSnapshot, final @NotNull TrackingInfo inputs,
                                       final @NotNull UiState entries);
  public abstract boolean includesStashes();

  public static RefSelection2 createForScope(final @NotNull RefScope scope, final @Nullable TreeStateProvider filter,
                                             final @Nullable Reveal focus, final @Nullable Set pinnedRefs,
                                             final @NotNull Mode kind) {
    // A non-null pinned set, even an empty one, builds a factory from those refs; null falls back
    // to the default factory. Exclusions are always empty on this path.
    final CommitSetFactory ancestors = null != pinnedRefs ? CommitSetFactory.of(pinnedRefs) : CommitSetFactory.DEFAULT;
    return new ScopedRefSelection(scope, ancestors, filter, focus, kind, RefExclusions.EMPTY);
  }

  public static @NotNull RefSelection2 createWithExclusions(final @Nullable TreeStateProvider filter, final @Nullable Reveal focus,
                                                            final @NotNull Mode kind, final @NotNull RefExclusions exclusions) {
    // Scope and ancestors are fixed here, so only filter, focus, mode and exclusions vary.
    return new ScopedRefSelection(
      RefScope.localAndMainBranches,
      CommitSetFactory.DEFAULT,
      filter, focus, kind, exclusions
    );
  }

  public static RefSelection2 createExplicit(final @NotNull Set refs, final @Nullable TreeStateProvider filter,
                                             final @Nullable Reveal focus) {
    return new ExplicitRefSelection(refs, filter, focus);
  }

  // Compares like equals, but ignores the focus.
  public static boolean sameSelection(final @Nullable RefSelection2 x, final @Nullable RefSelection2 y) {
    // Two nulls count as the same selection; one null against a non-null does not.
    if (x == null || y == null) return x == y;

    if (!Objects.equals(x.kind, y.kind)
          || !Objects.equals(x.ancestors.getKey(), y.ancestors.getKey())
        ) return false;
    // Filters are compared by their root, so two different providers with an equal root still
    // match.
    final FilteredPartition fx = TreeStateProvider.rootOf(x.filter);
    final FilteredPartition fy = TreeStateProvider.rootOf(y.filter);
    if (!Objects.equals(fx, fy)) return false;
    // Scoped selections also need the same scope and equal exclusions. Exclusions use their own
    // equals, which for a lambda such as EMPTY is identity.
    if (x instanceof ScopedRefSelection cx && y instanceof ScopedRefSelection cy) {
      return cx.scope == cy.scope && Objects.equals(cx.exclusions, cy.exclusions);
    }
    if (x instanceof ExplicitRefSelection ex && y instanceof ExplicitRefSelection ey) {
      return Objects.equals(ex.refs, ey.refs);
    }
    // Mixed kinds, such as a scoped selection against an explicit one, never match.
    return false;
  }

  protected static String describe(final @NotNull RefSelection2 self) {
    return "ancestors=" + self.ancestors + ";filter=" + self.filter + ";focus=" + self.focus;
  }

  protected RefSelection2(final @NotNull CommitSetFactory ancestors, final @Nullable TreeStateProvider filter,
                          final @Nullable Reveal focus, final @NotNull Mode kind) {
    this.filter = filter;
    this.focus = focus;
    this.ancestors = ancestors;
    this.kind = kind;
  }

  @Override
  public int hashCode() {
    // The filter is left out of the hash. Equal objects have the same focus, ancestor key and
    // mode, so they still get equal hashes.
    return Objects.hash(focus, ancestors.getKey(), kind);
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    // Unlike sameSelection, this compares the focus and does not look at subclass fields; each
    // subclass adds its own.
    return o instanceof RefSelection2 rs
             ? Objects.equals(kind, rs.kind) && Objects.equals(ancestors.getKey(), rs.ancestors.getKey()) &&
                 Objects.equals(TreeStateProvider.rootOf(filter), TreeStateProvider.rootOf(rs.filter)) && Objects.equals(focus, rs.focus)
             : false;
  }

  public @NotNull CommitSetFactory getAncestors() {
    return ancestors;
  }

  public @Nullable TreeStateProvider getFilter() {
    return filter;
  }

  public @Nullable Reveal getFocus() {
    return focus;
  }

  public @NotNull Mode getKind() {
    return kind;
  }

}
