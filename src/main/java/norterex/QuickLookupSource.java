/*
 * Builds the boot data for a quick lookup of a single commit id held in `repo`. That id is added
 * to the branch roots. Every branch is walked into a LaneModelBuilder, and a node is created for
 * the branch whose tip is that id. The result carries the collected commits, the built lane model
 * and a title that quotes the query. isEnabled always returns false, and getFilePaths returns just
 * the id.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QuickLookupSource
    implements RenameExecutor {
  private final CommitId repo;
  @NotNull
  private final String query;

  public QuickLookupSource(@NotNull CommitId repo, @NotNull String query) {
    this.repo = repo;
    this.query = query;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public BootConfig execute(@NotNull ShownRefs repositoryNode, @Nullable CommitId head, LogContext context, @NotNull LaneGraph gitFinder, CommitInfoLoader authorLoader, @NotNull HiddenCommits hiddenCommits, @NotNull RefInfoLoader refNameLoader, @NotNull NotesLoader logNotesLoader, @NotNull CommitGraphOps nodeFactory)
      throws RepositoryException {
    ArrayList commits = new ArrayList();
    // The looked-up id is joined with the shown branches so the walk also covers it as a root.
    Set roots = Joiner.union(new Collection[]{repositoryNode.getBranches(), Collections.singleton(this.repo)});
    Set tags = repositoryNode.getTags();
    LaneModelBuilder nav = new LaneModelBuilder(roots, tags);
    RangeInfo heavyLoad = gitFinder.getRange();
    nav.setRange(heavyLoad.getStart(), heavyLoad.getEnd());

    // For each branch, the callback records its index and tip and walks its commits, adding an
    // edge from the branch to the branch each commit is found on.
    gitFinder.forEachBranch(roots, (branch, history) -> {
      int branchIndex = gitFinder.getBranchIndex(branch);
      nav.addBranch(branchIndex, branch.getTip());
      // Sized by the branch's commit count; revsViewed is the next free slot, advanced after each
      // commit is stored.
      CommitId[] progress = new CommitId[gitFinder.getCommitCount(branch)];
      Counter revsViewed = new Counter(0);
      gitFinder.forEachCommit(branch, (rev) -> {
        progress[revsViewed.get()] = rev;
        nav.addEdge(branchIndex, history.getBranchIndex(history.findBranch(rev, true)));
        revsViewed.increment();
        return true;
      });
      // Branches whose tip is not the looked-up id only contribute edges; the callback returns
      // true for them.
      if (!Objects.equals(branch.getTip(), this.repo)) {
        return true;
      } else {
        boolean onHiddenBranch = hiddenCommits.getIds().contains(this.repo);
        boolean onCurrentBranch = Objects.equals(head, this.repo);
        RefInfo commitRefInfo = refNameLoader.load(this.repo);
        // Node state comes from the hidden-commit set, the current head and the loaded ref info,
        // author info and notes. The last initState argument is true when the branch walk is
        // incomplete.
        CommitEntry commit = nodeFactory.createNode(this.repo, branchIndex, true, NodeKind.unknown, commitRefInfo, onHiddenBranch, onCurrentBranch);
        BranchStatus viewState = gitFinder.getStatus(branch);
        CommitNotes logNotes = logNotesLoader.readNotes(this.repo);
        commit.initState(authorLoader.findInfo(this.repo), null, null, viewState, logNotes, !gitFinder.isComplete(branch));
        commit.markStale();
        commits.add(commit);
        // Returns false after adding the single looked-up node.
        return false;
      }
    });
    return new BootConfig(commits, nav.build(), "Quick lookup of commit '*" + this.query + "*'");
  }

  @Override
  @NotNull
  public Set getFilePaths() {
    return Collections.singleton(this.repo);
  }
}
