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
        CommitId b = id(work, "HEAD");
        git(work, "update-ref", "refs/remotes/origin/main", b.toHexString());
        git(work, "config", "branch.main.remote", "origin");
        git(work, "config", "branch.main.merge", "refs/heads/main");
        git(work, "checkout", "-q", "-b", "feature");
        commit(work, "D", "d.txt", "d");
        CommitId d = id(work, "HEAD");
        git(work, "checkout", "-q", "main");
        commit(work, "C", "c.txt", "c");
        git(work, "merge", "-q", "--no-ff", "-m", "M", "feature");

        FileSystemAccess access = FileSystemAccess.create(temp, null);
        try (Repository6 repository = Repository6.open(work, null, access)) {
            GraphData refs = GraphData.load(repository);
            GraphModel graph = GraphLayout2.createEmpty(ConversationRef.rootFor(work, access, OpenMode2.DEFAULT));

            LogBranchState onB = LogBranchState.load(b, refs, graph, repository, CancelToken.NONE, null);
            assertEquals(Set.of(ORIGIN_MAIN), onB.getExcludedRefs());
            // the refs at the commit itself are not listed again
            assertEquals(Set.of(MAIN, FEATURE), onB.getCandidateRefs());
            assertEquals(Set.of(BranchRef2.of("refs/tags/v1")), Joiner.union(onB.getCommits(), onB.getRefs()));
            // main has C, D and the merge that origin/main lacks
            assertEquals(List.of(3, 0), List.of(onB.getRefDetails(MAIN).getFirst().getAheadCount(), onB.getRefDetails(MAIN).getFirst().getBehindCount()));

            LogBranchState onD = LogBranchState.load(d, refs, graph, repository, CancelToken.NONE, onB);
            assertEquals(Set.of(FEATURE), onD.getExcludedRefs());
            assertEquals(Set.of(), onD.getCandidateRefs());
            assertEquals(Set.of(MAIN), onD.getOtherRefs());
        }
    }

    private static CommitId id(Path work, String rev) throws Exception {
        return CommitLabels.SHA1.parseId(git(work, "rev-parse", rev));
    }
}
