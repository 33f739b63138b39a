/*
 * Branch action for log details items that runs a branch operation on a chain built from the
 * item's refs. For a commit item that is not HEAD, it takes the selected local branch or else
 * every selected ref and hands the resulting chain to BranchActionRunner. Other items fall back to
 * the base class. The static factory builds the runner from the merge handler, repository view and
 * app context and passes it to the base as the sink.
 */
package norterex;

import com.miratra.norterex.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

final class BranchesActionHandler extends BranchActionBase {
  private final RepositoryView graph;
  private final MergeHandler store;

  public static BranchActionBase create(BranchDetailsItem backref, RepositoryView repository, AppContext aiIntegrationSettings, MergeHandler store) {
    final BranchActionRunner sink = new BranchActionRunner(store, repository, aiIntegrationSettings);
    return new BranchesActionHandler(backref, sink, repository, store);
  }

  private BranchesActionHandler(BranchDetailsItem backref, BranchActionRunner sink, RepositoryView graph, MergeHandler store) {
    super(sink, backref, false);
    this.graph = graph;
    this.store = store;
    // Runs last in the constructor, after graph and store are assigned.
    update();

  }

  @Override
  protected boolean accepts(@NotNull BranchDetailsItem item) {
    if (item.isCommitItem() && !item.isHeadItem()) {
      // A commit item that cannot be checked out is rejected before its refs are considered.
      if (!item.canCheckout(true)) {
        return false;
      }
      // A local branch alone is enough; otherwise at least one selected ref is required.
      return item.getSelection().getLocalBranch() != null ||
              item.getSelectedRefs().size() >= 1;
    } else {
      return super.accepts(item);
    }
  }

  @Override
  protected void applyBranches(@NotNull BranchDetailsItem target) {
    if (target.isCommitItem() && !target.isHeadItem()) {
      List<BranchRef2> refs = new ArrayList<>();
      RefItem record = target.getSelection().getLocalBranch();
      // The local branch takes precedence, so when one exists any other selected refs are ignored
      // and the chain holds exactly one ref.
      if (record != null) {
        refs.add(record.getRef());
      } else {
        refs.addAll(target.getSelectedRefs()
                .stream()
                .map(r -> r.getRef())
                .collect(Collectors.toList()));
      }
      var backRefChain = TreeNode2.create(target.getRepository().getRoot(), refs);
      // Goes through the static run with this handler's store and graph, not through the sink
      // passed to the base constructor.
      BranchActionRunner.run(backRefChain, this.store, this.graph);
    } else {
      // fallback to the default behavior
      super.applyBranches(target);
    }
  }
}
