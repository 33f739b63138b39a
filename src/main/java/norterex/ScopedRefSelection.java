/*
 * Computes refs from a scope and a set of exclusions. computeRefs branches on the scope.
 * allBranches takes HEAD plus every local branch, remote branch and tag in the snapshot. Without a
 * snapshot HEAD, only HEAD is returned. The two localAndMain scopes go through collectRefs, and
 * the head scopes return HEAD with the current ref. narrow runs the same collectRefs to decide
 * whether a multi-ref focus still holds, and drops the focus otherwise.
 */
package norterex;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ScopedRefSelection extends RefSelection2 {

  final RefScope scope;
  final @NotNull RefExclusions exclusions;

  public ScopedRefSelection(final @NotNull RefScope scope, final @NotNull CommitSetFactory ancestors,
                            final @Nullable TreeStateProvider filter, final @Nullable Reveal focus,
                            final @NotNull Mode kind, final @NotNull RefExclusions exclusions) {
    super(ancestors, filter, focus, kind);
    this.scope = scope;
    this.exclusions = exclusions;
  }

  @Override
  public Set computeRefs(final @NotNull ConversationRef conversation, final @NotNull GraphData refSnapshot,
                         final @NotNull TrackingInfo inputs, final @NotNull UiState entries) {
    final GraphData repository = refSnapshot;
    final BranchRef2 archaeologicalCurrent = repository.getCurrentRef();
    // This test comes before the HEAD check, so allBranches still lists branches and tags when the
    // snapshot has no HEAD.
    if (scope == RefScope.allBranches) {
      final Set result = new HashSet<>();
      result.add(BranchRef2.HEAD);
      for (final BranchRef2 ref : repository.getMap().keySet()) {
        if (ref.isLocalBranch() || ref.isRemoteBranch() || ref.isTag()) {
          result.add(ref);
        }
      }
      return result;
    }

    // Any scope other than allBranches falls back to a set holding only HEAD when the snapshot has
    // no HEAD.
    if (refSnapshot.getHead() == null) return defaultRefs();

    if (scope == RefScope.localAndMainBranches || scope == RefScope.localAndMainBranchesCompacted) {
      return collectRefs(repository, refSnapshot, inputs, entries, getFocus());
    }

    if (scope == RefScope.head || scope == RefScope.headWithStashes) {
      return Joiner.of(BranchRef2.HEAD, archaeologicalCurrent);
    }

    // Every current RefScope value is handled above, so this is reached only for a value not
    // covered there.
    throw new IllegalStateException();
  }

  @Override
  public RefSelection2 narrow(final @NotNull GraphData repository, final @NotNull GraphData refSnapshot, final @NotNull TrackingInfo inputs,
                              final @NotNull UiState entries) {
    final Reveal reveal = getFocus();
    // Only a localAndMain scope with a non-null focus can change; every other case keeps this
    // instance.
    if (null == reveal || (scope != RefScope.localAndMainBranches && scope != RefScope.localAndMainBranchesCompacted))
      return this;
    // A focus of any other Reveal type is kept unchanged.
    if (reveal instanceof MultiRefSelection rr) {
      final Set refs = collectRefs(repository, refSnapshot, inputs, entries, reveal);
      // Drop the focus once its refs are no longer all part of the collected refs.
      if (refs.containsAll(rr.emptyRefs()))
        return this;
      // The new selection keeps scope, ancestors, filter, mode and exclusions, and differs only in
      // having no focus.
      return new ScopedRefSelection(scope, getAncestors(), getFilter(), null, getKind(), exclusions);
    } else
      return this;
  }

  @Override
  public boolean includesStashes() {
    return scope == RefScope.headWithStashes;
  }

  @Override
  public int hashCode() {
    // Adds scope and exclusions to the base hash, matching the fields that equals adds.
    return super.hashCode() ^ scope.hashCode() ^ exclusions.hashCode();
  }

  @Override
  public boolean equals(final @Nullable Object o) {
    return o instanceof ScopedRefSelection scoped
      ? super.equals(scoped) && scope == scoped.scope && Objects.equals(exclusions, scoped.exclusions)
      : false;
  }

  @Override
  public String toString() {
    return "(kind=" + scope + ";exclusions=" + exclusions + ";reveal=" + getFocus() + ';' +
             RefSelection2.describe(this) + ')';
  }

  private @NotNull Set collectRefs(final @NotNull GraphData repository, final @NotNull GraphData refSnapshot, final @NotNull TrackingInfo inputs,
                            final @NotNull UiState entries, final @Nullable Reveal reveal) {
    // Exclusions are taken from the repository argument, not the snapshot; computeRefs passes the
    // snapshot as both.
    final Set excluded = exclusions.getExcludedRefs(repository);
    // the snapshot's branches (its tags come below): notes, stash and other refs are no start of the graph
    final Set<BranchRef2> nodes = new HashSet<>(refSnapshot.getMap().keySet().stream().filter(ref -> ref.isLocalBranch() || ref.isRemoteBranch()).toList());
    // Removing excluded branches here also keeps them out of the resolve step below.
    nodes.removeAll(excluded);

    final Set result = new HashSet<>();
    result.addAll(nodes);
    result.addAll(inputs.getRefs());
    result.addAll(refSnapshot.getTags());
    result.add(BranchRef2.HEAD);
    nodes.forEach(ref -> {
      // Each remaining branch is resolved through the repository, and a non-null result is added
      // alongside the branch itself.
      final BranchRef2 peel = repository.resolve(ref);
      if (null != peel) result.add(peel);
    });
    // A null focus gives no revealed set, so the loop below adds no entry refs.
    final Set revealed = null != reveal ? reveal.emptyRefs() : null;
    // Refs of the entries are only added when they are revealed.
    for (final RefItem entry : entries.getBranches()) {
      final BranchRef2 deref = entry.getRef();
      if (null != deref && null != revealed && revealed.contains(deref)) {
        result.add(deref);
      }
    }
    // The final removal also drops excluded refs that came in through inputs, tags, HEAD or
    // resolution. For example, with x excluded, a tag x is removed here.
    result.removeAll(excluded);
    return result;
  }

  private static Set defaultRefs() {
    final Set result = new HashSet<>();
    // Each call builds a new mutable set holding only HEAD.
    result.add(BranchRef2.HEAD);
    return result;
  }

}
