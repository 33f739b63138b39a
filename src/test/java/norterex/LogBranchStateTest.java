/*
 * Builds small repositories with the git command line and checks the branch and tag details
 * LogBranchState.load computes for a single commit. The refs come from GraphData, and the history
 * graph comes from loadGraph, which runs the program's model refresh. Both, together with the open
 * Repository6, feed each load. The second load in the first test also takes the earlier state as
 * its last argument.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogBranchStateTest {
    /**
     * Refs compared against the sets that LogBranchState returns.
     */
    private static final BranchRef2 MAIN = BranchRef2.forLocalBranch("main");
    private static final BranchRef2 FEATURE = BranchRef2.forLocalBranch("feature");
    private static final BranchRef2 ORIGIN_MAIN = BranchRef2.createRemote("origin", "main");

    @TempDir
    Path temp;

    @Test
    void commitDetailsTellTheBranchesACommitIsOnOrMergedToItsClosestTagsAndTheBranchesAheadBehind() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        commit(work, "A", "a.txt", "a");
        git(work, "tag", "v1");
        commit(work, "B", "a.txt", "b");
        // B is the commit the checks start from; origin/main and the feature branch both begin
        // there.
        CommitId b = id(work, "HEAD");
        // Sets a remote-tracking ref directly at B, without any remote repository.
        git(work, "update-ref", "refs/remotes/origin/main", b.toHexString());
        // Makes origin/main the upstream of main, which the ahead and behind counts are measured
        // against.
        git(work, "config", "branch.main.remote", "origin");
        git(work, "config", "branch.main.merge", "refs/heads/main");
        git(work, "checkout", "-q", "-b", "feature");
        commit(work, "D", "d.txt", "d");
        CommitId d = id(work, "HEAD");
        git(work, "checkout", "-q", "main");
        commit(work, "C", "c.txt", "c");
        // --no-ff forces a merge commit M, so v2 tags a commit with D as its second parent.
        git(work, "merge", "-q", "--no-ff", "-m", "M", "feature");
        git(work, "tag", "v2");

        FileSystemAccess access = FileSystemAccess.create(temp, null);
        try (Repository6 repository = Repository6.open(work, null, access)) {
            GraphData refs = GraphData.load(repository);
            GraphModel graph = loadGraph(work);

            // History is A(v1), B(origin/main), then C on main and D on feature, merged as M(main,
            // v2). No previous state is passed here.
            LogBranchState onB = LogBranchState.load(b, refs, graph, repository, CancelToken.NONE, null);
            assertEquals(Set.of(ORIGIN_MAIN), onB.getExcludedRefs());
            // the refs at the commit itself are not listed again
            assertEquals(Set.of(MAIN, FEATURE), onB.getCandidateRefs());
            // the closest tags: the nearest one containing the commit and the nearest one down its first parents
            assertEquals(Set.of(BranchRef2.of("refs/tags/v2")), onB.getCommits());
            assertEquals(Set.of(BranchRef2.of("refs/tags/v1")), onB.getRefs());
            // main has C, D and the merge that origin/main lacks
            assertEquals(List.of(3, 0), List.of(onB.getRefDetails(MAIN).getFirst().getAheadCount(), onB.getRefDetails(MAIN).getFirst().getBehindCount()));

            // D carries feature and is reached by main through the merge, so main lands in
            // getOtherRefs and no candidates remain.
            LogBranchState onD = LogBranchState.load(d, refs, graph, repository, CancelToken.NONE, onB);
            assertEquals(Set.of(FEATURE), onD.getExcludedRefs());
            assertEquals(Set.of(), onD.getCandidateRefs());
            assertEquals(Set.of(MAIN), onD.getOtherRefs());
        }
    }

    @Test
    void theClosestTagsAreTheNearestTagContainingTheCommitAndTheNearestDownItsFirstParents() throws Exception {
        Path work = GitFixture.init(temp, "line");
        commit(work, "A", "a.txt", "a");
        git(work, "tag", "v1");
        commit(work, "B", "a.txt", "b");
        git(work, "tag", "v2");
        commit(work, "C", "a.txt", "c");
        CommitId c = id(work, "HEAD");
        commit(work, "D", "a.txt", "d");
        git(work, "tag", "v3");
        commit(work, "E", "a.txt", "e");
        git(work, "tag", "v4");

        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            // On the line A(v1) B(v2) C D(v3) E(v4), starting from C, v3 is found upward and v2
            // downward, while v4 and v1 are left out.
            LogBranchState onC = LogBranchState.load(c, GraphData.load(repository), loadGraph(work), repository, CancelToken.NONE, null);
            // a tag behind a nearer one on the same path is not listed
            assertEquals(Set.of(BranchRef2.of("refs/tags/v3")), onC.getCommits());
            assertEquals(Set.of(BranchRef2.of("refs/tags/v2")), onC.getRefs());
            assertEquals(Set.of(MAIN), onC.getCandidateRefs());
            assertEquals(Set.of(), onC.getOtherRefs());
        }
    }

    /** The history graph as the program loads it (the model refresh), whose rows the details read the refs from. */
    private static GraphModel loadGraph(Path work) throws Exception {
        // Starts a model at refresh target 0 and gives it the repository paths taken from the
        // conversation root.
        RepoModel model = RepoModel.create(work, RefreshTarget.of(0));
        model = RepoModel.withRepoPaths(model, new RepoPaths(ConversationRef.rootFor(work, FileSystemAccess.create(null, null), OpenMode2.DEFAULT).getPath()),
                                        model.getScope());
        RepoModel[] loaded = {model};
        // The callback keeps the last result it receives, and the graph is read from that after
        // refresh returns.
        new RefreshContext(new NodeCacheRegistry(), WorkflowManager.DEFAULT, 0).refresh(model, RepoModel.defaultConfig, RefreshTarget.of(1), false,
                                                                                     List.of(), CancelToken.NONE, (result, finished) -> loaded[0] = result);
        return loaded[0].getGraph();
    }

    private static CommitId id(Path work, String rev) throws Exception {
        // Parses the hash printed by rev-parse as a SHA-1 commit id.
        return CommitLabels.SHA1.parseId(git(work, "rev-parse", rev));
    }
}
