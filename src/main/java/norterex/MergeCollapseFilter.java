package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.jetbrains.annotations.NotNull;

/**
 * A graph post-processor that removes matching collapsible commits and connects their children directly to the
 * first non-collapsed ancestor.
 */
public final class MergeCollapseFilter
    implements GraphPreparer {
  @NotNull
  private final Predicate<CommitEntry> matcher;
  @NotNull
  private final NodeLimit limiter;

  /**
   * @return true if given `commit` has a single parent and a single child whose first parent it is.
   */
  public static boolean isCollapsibleMerge(@NotNull CommitEntry commit) {
    return commit.getCommit2() != null &&
        commit.getExt() == null &&
        !commit.isForced() &&
        commit.getParents().size() == 1 && // exactly one parent ...
        commit.getChildren().size() == 1 && // ... and exactly one child
        commit.getChildren().getFirst().getExt() == null &&
        commit.getChildren().getFirst().getParents().getFirst() == commit;
  }

  public MergeCollapseFilter(@NotNull Predicate<CommitEntry> matcher, @NotNull NodeLimit depth) {
    this.matcher = matcher;
    this.limiter = depth;
  }

  /**
   * Prepares the graph; the actual collapsing is done by the returned post-processing step.
   *
   * @param args             the log commit nodes
   * @param graphForRefNames the ref info for the given `args`
   * @return the prepared graph that collapses the affected nodes
   */
  @Override
  @NotNull
  public PreparedGraph prepare(@NotNull List args, @NotNull GraphData graphForRefNames) {
    return new PreparedGraph(List.of(), (UnaryOperator<List>) this::collapseMerges);
  }

  /**
   * Removes each collapsible, matching node and re-attaches its child to the first ancestor that is not collapsed,
   * remembering the skipped commits on that edge.
   */
  @NotNull
  public List collapseMerges(@NotNull List nodes) {
    // select those merges needing collapse
    Set<CommitEntry> merges = new HashSet<>();
    int len = limiter.limit(nodes.size());
    for (int i = 0; i < len; i++) {
      CommitEntry node = (CommitEntry) nodes.get(i);

      if (isCollapsibleMerge(node) &&
          this.matcher.test(node)) {
        merges.add(node);
      }
    }

    if (merges.isEmpty()) {
      return nodes; // no merges were affected
    }

    List<CommitEntry> newNodes = new ArrayList<>();
    for (CommitEntry node : (List<CommitEntry>) nodes) {
      if (merges.contains(node)) {
        continue;
      }

      newNodes.add(node);

      List<CommitEntry> parents = new ArrayList<>(node.getParents());
      List<HeirLink> heirings = new ArrayList<>();
      for (CommitEntry parent : parents) {
        List<CommitId> newSkippedParents = new ArrayList<>(node.linksTo(parent));
        boolean hiddenRemoved = node.isMarked(parent);
        CommitEntry heiring = parent;
        while (merges.contains(heiring)) { // find the first parent that is not collapsed
          newSkippedParents.add(heiring.getCommitId());
          CommitEntry singleParent = heiring.getParents().getFirst(); // a merge should only have one parent at this point
          newSkippedParents.addAll(heiring.linksTo(singleParent)); // keep track of the skipped commits
          hiddenRemoved |= heiring.isMarked(singleParent);
          heiring = singleParent;
        }
        heirings.add(new HeirLink(heiring, newSkippedParents, hiddenRemoved));
      }
      for (CommitEntry parent : parents) { // drop all original parents
        node.removeParent(parent);
      }
      for (HeirLink heiring : heirings) { // append the resolved parents to the node's parents list
        CommitEntry parent = heiring.getParent();

        // avoid adding the same parent twice
        if (!node.getParents().contains(parent)) {
          node.addParent(parent);
        }

        // remember the skipped commits on the edge to `parent`
        List<CommitId> newSkippedParents = heiring.getSkippedParents();
        if (!newSkippedParents.isEmpty()) {
          node.addLinks(parent, newSkippedParents);
        }

        if (heiring.isHiddenEdge()) {
          node.addMarked(parent);
        }
      }
    }

    // detach all collapsed nodes from their parents
    for (CommitEntry mergeNode : merges) {
      for (CommitEntry parent : (List<CommitEntry>) new ArrayList<>(mergeNode.getParents())) {
        mergeNode.removeParent(parent);
      }
    }

    return newNodes;
  }
}
